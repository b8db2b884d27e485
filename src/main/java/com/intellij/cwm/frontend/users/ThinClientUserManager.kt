/*
 * Connects the thin client's user list and following state to a shared UserModel. bindWithModel
 * subscribes to the model's users, followers, follow target, follow and stop-follow requests and
 * retarget events, and copies them into the inherited UserManager state and user notifications.
 * Outgoing calls such as jumpTo, startFollowing and requestFollowing write back into the same
 * model, so they need bindWithModel to have run first. Requests sent from this side are fired
 * inside UserRequestFollowingCookie.using, and the matching handlers return early when
 * isLocalChange reports them. Log and error texts come from a companion table that is decoded per
 * index on first use.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.F.Fs
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

internal class ThinClientUserManager(project: Project) : UserManager(project) {

    /**
     * Set only by bindWithModel; as a lateinit property, reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var model : UserModel

    override val cwmActionsAllowed: Boolean
        get() = !Fs.m.F()

    /**
     * Every subscription below is tied to serviceLifetime, so all of them end when that lifetime
     * terminates.
     */
    internal fun bindWithModel(userModel: UserModel) {
        model = userModel

        // For each connectable user, the model's connected flag flows into the entry for that
        // entry's lifetime; a user with no properties in the model at that moment gets no link,
        // and this block does not check again later.
        connectableUsers.view(serviceLifetime) { connectableUserLt, index, connectableUser ->
            val userProperties = model.userProperties.get(connectableUser.user.userId)
            userProperties?.let {
                it.connected.flowInto(connectableUserLt, connectableUser.connected)
            }
        }

        // Each user added to the model is registered under its entry lifetime as a sanitized copy,
        // not as the model object itself.
        model.users.view(serviceLifetime) { lt, userId, rdUserModel ->
            registerUser(lt, sanitizeUser(rdUserModel))
        }

        // A follower id with no matching user throws; addUnique ties the list entry to lt, so the
        // follower leaves followersList when its model entry ends.
        model.followers.view(serviceLifetime) { lt, _, id ->
            val followerModel = model.users[id] ?: throw IllegalStateException(
                decryptString(183891210 - 43058, -183891210 + 49336, 45874729518200L.toInt()) + id +
                    decryptString(183891210 - 43075, 183891210 - 55893, 45874729518200L.toInt()))
            logger.debug {
                decryptString(183891210 - 43076, 183891210 - 43063, 45874729518200L.toInt()) +
                    followerModel.userId.clientIdValue +
                    decryptString(183891210 - 43077, -183891210 + 48523, 45874729518200L.toInt()) +
                    followerModel.name
            }
            followersList.addUnique(lt, followerModel)
        }

        // A null lead id means nobody is followed; leadProperty is also set to null when the id
        // has no user in model.users.
        model.follow.advise(serviceLifetime) { leadUserId ->
            if (leadUserId == null) {
                logger.debug { decryptString(1984268730 - 51672, -1984268730 + 61661, 77646403008350L.toInt()) }
            } else {
                logger.debug { decryptString(1984268730 - 51669, 1984268730 - 42308, 77646403008350L.toInt()) + leadUserId }
            }
            leadProperty.value = leadUserId?.let { model.users[it] }
        }

        // Incoming follow requests for an unknown user throw; otherwise the user is asked,
        // honouring request.force, and startFollowing runs only from the accept callback.
        model.followingRequest.advise(serviceLifetime) { request ->
            if (UserRequestFollowingCookie.isLocalChange()) {
                return@advise
            }
            val leadUser = model.users[request.userId] ?: throw IllegalStateException(
                decryptString(1885179810 - 33581, -1885179810 + 11171, 139596912215244L.toInt()) + request.userId +
                    decryptString(1885179810 - 33582, 1885179810 - 18307, 139596912215244L.toInt()))
            logger.debug {
                decryptString(1885179810 - 33575, 1885179810 - 14963, 139596912215244L.toInt()) +
                    leadUser.userId.clientIdValue +
                    decryptString(1885179810 - 33576, 1885179810 - 20626, 139596912215244L.toInt()) +
                    leadUser.name
            }
            UserNotifications.askForFollowOtherUser(project, leadUser, request.force) {
                startFollowing(leadUser)
            }
        }

        // A stop request addressed to anyone but the local user throws; when nothing is being
        // followed it is ignored and no notification is shown.
        model.stopFollowingRequest.advise(serviceLifetime) { leadUserId ->
            if (UserRequestFollowingCookie.isLocalChange()) {
                return@advise
            }
            if (me.value?.userId != leadUserId) {
                throw IllegalStateException(decryptString(885771060 + 2272, 885771060 - 3252, 61904249396384L.toInt()))
            }
            if (lead.value != null) {
                logger.debug { decryptString(885771060 + 2271, 885771060 + 3185, 61904249396384L.toInt()) }
                stopFollowing()
                GuestNotifications.showFollowingStoppedNotification(project)
            }
        }

        model.followingRetarget.advise(serviceLifetime) { retarget ->
            UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
        }

        // Deferred to the application event queue, so the session is marked enabled only after
        // every subscription above is in place.
        application.invokeLater { sessionEnabledProperty.set(true) }
    }

    /**
     * Only the name changes: each match of notAllowedNameCharactersRegex is removed, so a name
     * made only of such characters becomes empty, while userId and colorBucket are copied over.
     */
    private fun sanitizeUser(user: RdUserModel): RdUserModel {
        return RdUserModel(
            user.userId,
            user.name.replace(RdConstants.notAllowedNameCharactersRegex, ""),
            user.colorBucket
        )
    }

    override fun jumpTo(user: RdUserModel) {
        logger.debug { decryptString(-1046593950 + 18988, -1046593950 + 38704, 32838273384484L.toInt()) + user.userId }

        model.jumpTo.fire(user.userId)
    }

    // Following

    override fun startFollowing(user: RdUserModel) {
        // The id is looked up by value equality; if no entry matches or more than one does, userId
        // is null and follow is cleared instead of set.
        val userId = model.users.entries.singleOrNull { it.value == user }?.key
        model.follow.value = userId
        recentLead = Property(lead.value)
    }

    /**
     * The lead is captured before follow is cleared, so recentLead keeps the previous lead rather
     * than the value read after clearing.
     */
    override fun stopFollowing() {
        val cachedLead = Property(lead.value)
        model.follow.value = null
        recentLead = cachedLead
    }

    override fun requestFollowing(user: RdUserModel, force: Boolean) {
        // The cookie marks this fire as local, so this instance's followingRequest handler returns
        // early for it.
        UserRequestFollowingCookie.using {
            model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
        }
    }

    fun requestStopFollowing(user: RdUserModel) {
        UserRequestFollowingCookie.using {
            model.stopFollowingRequest.fire(user.userId)
        }
    }

    fun getUserById(id: RdUserId): RdUserModel? = model.users[id]

    override fun getUserProperties(user: RdUserModel): RdUserProperties? = model.userProperties[user.userId]

    /**
     * The kick action is added only while an unattended session exists and the user is not the
     * host; every other case gets the base actions unchanged.
     */
    override fun createUserActions(user: RdUserModel): List<AnAction> {
        val unattendedSession = ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value
        if (unattendedSession == null || isHost(user)) {
            return super.createUserActions(user)
        }

        return super.createUserActions(user) + listOf<AnAction>(Separator(), createKickAction(unattendedSession, user))
    }

    companion object {
        /**
         * Seven entries; decodeSegment picks one by character position modulo 7 within each chunk.
         */
        private val poolMask = intArrayOf(98, 119, 43, 109, 63, 46, 8)

        /**
         * 256 entries, indexed by the low byte of an entry's first character to shift both
         * starting keys in decryptString.
         */
        private val seedTable = intArrayOf(
            184, 130, 28, 157, 187, 95, 243, 225, 196, 135, 199, 34, 4, 253, 231, 120,
            214, 221, 211, 186, 79, 51, 12, 68, 11, 245, 254, 90, 182, 31, 162, 127,
            255, 53, 59, 77, 25, 88, 27, 66, 222, 183, 75, 29, 244, 14, 86, 78,
            193, 96, 223, 230, 116, 52, 143, 10, 209, 30, 110, 39, 195, 238, 111, 197,
            246, 144, 62, 74, 138, 50, 5, 215, 100, 185, 97, 124, 133, 128, 177, 43,
            121, 91, 237, 3, 178, 250, 152, 58, 159, 201, 161, 89, 217, 212, 206, 55,
            47, 60, 103, 106, 0, 123, 122, 224, 23, 98, 119, 242, 174, 137, 155, 239,
            7, 33, 235, 20, 156, 247, 26, 203, 72, 229, 102, 8, 101, 140, 92, 131,
            70, 37, 188, 173, 6, 40, 166, 57, 56, 232, 61, 181, 233, 175, 71, 228,
            154, 136, 202, 251, 105, 190, 81, 65, 19, 64, 168, 146, 170, 134, 153, 36,
            9, 252, 114, 80, 249, 54, 169, 208, 207, 176, 158, 145, 194, 41, 163, 200,
            109, 189, 93, 13, 150, 148, 234, 113, 99, 171, 67, 22, 35, 216, 118, 69,
            219, 180, 165, 108, 87, 18, 240, 16, 76, 32, 141, 24, 191, 115, 84, 46,
            167, 151, 210, 44, 179, 147, 198, 132, 48, 227, 17, 192, 73, 149, 107, 236,
            129, 164, 1, 205, 125, 220, 49, 83, 94, 218, 15, 172, 104, 204, 38, 112,
            85, 226, 82, 126, 142, 117, 2, 45, 63, 241, 160, 21, 213, 139, 42, 248
        )

        // Messages are stored encrypted and decrypted on first use
        private val encryptedStrings: Array<String?> = arrayOfNulls<String>(31).also {
            // The first call returns the next free index, and the second call starts writing
            // there; with empty data each call writes nothing and returns its offset unchanged.
            val next = decodeSegment("", 7, 81, it, 0)
            decodeSegment("", 8, 30, it, next)
        }

        /**
         * Same size as encryptedStrings; slot i holds the decoded text of entry i once it has been
         * requested.
         */
        private val decryptedStrings = arrayOfNulls<String>(31)

        private val logger = Logger.getInstance(ThinClientUserManager::class.java)

        // Each chunk is preceded by its length, except the first one whose length is given
        private fun decodeSegment(data: String, firstLength: Int, key: Int, target: Array<String?>, offset: Int): Int {
            var index = offset
            if (data.isEmpty()) return index // blanked table
            var position = 0
            var length = firstLength
            while (true) {
                val chunk = data.substring(position, position + length).toCharArray()
                for (k in chunk.indices) {
                    // The mask index restarts at every chunk; for example, with key 81 the first
                    // character is XORed with 81 xor 98 = 51.
                    chunk[k] = (chunk[k].code xor (key xor poolMask[k % 7])).toChar()
                }
                target[index++] = String(chunk).intern()
                position += length
                // The return value is the index after the last filled slot, which the caller
                // passes as the next offset.
                if (position >= data.length) return index
                // After a chunk, one character whose code is the next chunk's length is read and
                // skipped.
                length = data[position].code
                position++
            }
        }

        private fun decryptString(selector: Int, keySource: Int, salt: Int): String {
            // Only the low 16 bits count; for example, when selector xor salt equals 0x48af the
            // index is 0.
            val index = (selector xor salt xor 0x48af) and 0xffff
            // An index past the table or a slot that was never filled yields an empty string and
            // leaves the cache untouched.
            if (encryptedStrings.getOrNull(index) == null) return "" // blanked entry
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                val seed = seedTable[chars[0].code and 0xff]
                val mixed = keySource xor salt
                // Both starting keys come from keySource xor salt minus the seed, wrapped into
                // 0..255; a byte of 10 with seed 20 gives 246.
                var evenKey = (mixed and 0xff) - seed
                if (evenKey < 0) evenKey += 256
                var oddKey = ((mixed and 0xffff) ushr 8) - seed
                if (oddKey < 0) oddKey += 256
                // Even and odd positions use separate keys, and after each character its key is
                // rotated right by 3 within 8 bits and XORed with the decoded character, so every
                // output depends on earlier same-parity characters.
                for (k in chars.indices) {
                    if (k % 2 == 0) {
                        chars[k] = (chars[k].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[k].code) and 0xff
                    } else {
                        chars[k] = (chars[k].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[k].code) and 0xff
                    }
                }
                // The result is cached, so later calls with the same index return it without
                // decoding again.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }
}
