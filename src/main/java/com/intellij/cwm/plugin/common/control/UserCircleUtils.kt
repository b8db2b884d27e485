/*
 * Builds and drives the user circle of a shared session: which users (at most three) get a circle,
 * the tooltip and count text next to them, and the popups and follow toggling that clicks on them
 * trigger. getUsersForCirclePanel keeps previously shown users in their slots where it can, then
 * pulls myself (new UI only), the host and the lead to the front before filling empty slots from
 * UserManager.connectedUsers. The click handlers look up the project's UserManager and log the
 * action through CodeWithMeLifecycleLogger before acting. Every bundle key and fixed label comes
 * from decodeString, which reads a slot of encryptedStrings, filled once by unpackBlob when the
 * top-level properties initialize, and caches the decoded text in decodedStrings.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CodeWithMeUsersGroup
import com.intellij.cwm.plugin.common.toolbar.createActionGroup
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.getHost
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.ide.DataManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsActions
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.GotItComponentBuilder
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger

/**
 * Table of 19 scrambled entries read by decodeString by slot index; the second unpackBlob call
 * starts at the slot the first one returns, so the two blobs fill one contiguous run without
 * overwriting each other.
 */
private val encryptedStrings: Array<String?> = arrayOfNulls<String>(19).also {
    val next = unpackBlob("", 16, 50, it, 0)
    unpackBlob("", 11, 7, it, next)
}
/**
 * Cache with the same 19 slots as encryptedStrings; a slot stays null until decodeString first
 * decodes it, and later calls return the stored string.
 */
private val decodedStrings: Array<String?> = arrayOfNulls(19)

/**
 * Get the users that will be in the user circle. Max of three slots
 */

fun getUsersForCirclePanel(prevVisibleUsers: List<RdUserModel>, userManager: UserManager): List<RdUserModel> {
    // Read once so the filter, the lead check and the fill loop all see the same list.
    val connectedUsers: List<RdUserModel> = userManager.connectedUsers
    // Only previous users who are still present survive, and they keep their relative order, so
    // circles do not jump around between refreshes; myself passes even though it is not in
    // connectedUsers.
    val existingButInvisibleUsers = prevVisibleUsers.filter { (isMe(it) || connectedUsers.contains(it)) }
    // Three fixed slots seeded from the surviving users; any slot beyond that list starts as null
    // and marks a free place for the fill loop.
    val visibleUsers = MutableList<RdUserModel?>(3) {
        if (it < existingButInvisibleUsers.size) existingButInvisibleUsers[it] else null
    }
    var index = 0

    /* A user put in a slot leaves the slot it held before, which takes the slot's previous user */
    fun place(user: RdUserModel) {
        // place moves a user to slot index: if the user already sits in another slot, that slot
        // takes whoever held slot index, so the two swap. For example with slots [A, B, H] and
        // index 0, place(H) gives [H, B, A].
        val previousSlot = visibleUsers.indexOf(user)
        // If the user is not shown yet, nothing is swapped and the user simply overwrites slot
        // index, dropping its previous holder. For example with slots [A, B, null], place(H) gives
        // [H, B, null] and A can come back only through the fill loop.
        if (previousSlot >= 0) visibleUsers[previousSlot] = visibleUsers[index]
        visibleUsers[index++] = user
    }

    /* Give priority for myself user */
    if (ExperimentalUI.isNewUI()) {
        val me = userManager.me.value

        if (me != null) {
            place(me)
        }
    }

    /* Give priority to the host user, then to the synced user, then fill up the remaining slots */
    getHost(userManager)?.let { place(it) }

    // The lead is written straight into slot index rather than through place, so a lead already
    // shown keeps its slot, and a lead who is no longer connected is skipped. Myself, the host and
    // the lead make at most three placements, so index stays within the three slots.
    userManager.lead.value?.let {
        if (!visibleUsers.contains(it) && connectedUsers.contains(it)) {
            visibleUsers[index++] = it
        }
    }

    var userIndex = 0

    // Fill loop: walks the slots from index and the connected users from 0, stopping when either
    // runs out; slots already holding someone are stepped over.
    while ((index >= 0 && index < visibleUsers.size) && (userIndex >= 0 && userIndex < connectedUsers.size)) {
        val assigned = visibleUsers[index]
        if (assigned == null) {
            val connectedUser = connectedUsers[userIndex]
            // A connected user who is already in some slot is skipped, so no user appears twice.
            if (!visibleUsers.contains(connectedUser)) {
                visibleUsers[index++] = connectedUser
            }

            // The user cursor advances whether or not the user was placed, while the slot cursor
            // advances only on a placement, so a free slot waits until a new user is found.
            userIndex++
            continue
        }

        index++
    }

    // Free slots left when there are fewer than three users are dropped, so the result has between
    // zero and three entries. Example: previous [A, B], connected [A, B, H], host H, lead B, old
    // UI gives [H, B, A].
    return visibleUsers.filterNotNull()
}



/**
 * Opens up a message popup to begin forcing others to follow
 */

fun showMakeEveryoneFollowYouPopup(project: Project, point: RelativePoint) {
    // The Long key is narrowed with toInt, keeping its low 32 bits; decodeString combines it with
    // each selector to pick a table slot.
    val key = 136112011573248L
    val userManager = UserManager.getInstance(project)
    // Without a known local user there is no header to build, so no popup is shown.
    val myselfUser = userManager.me.value ?: return

    // The balloon holds one link, whose click calls requestOtherToFollow on the same UserManager;
    // its text is a bundle message whose key comes from decodeString.
    GotItComponentBuilder {
        link(
            CodeWithMeCommonBundle.message(
                /* key = */
                decodeString(
                    951043920 - 26935,
                    -951043920 - -32126,
                    82647104670734L.toInt()
                )
            )
        ) { userManager.requestOtherToFollow() }
    }
        .withHeader(
            CodeWithMeUsersGroup.getNameWithInfo(
                myselfUser, CodeWithMeUsersGroup.getAdditionText(
                    myselfUser, CodeWithMeCommonBundle.message(
                        /* key = */
                        decodeString(
                            -203027430 - -(-8727).toChar().code,
                            203027430 - (-23625).toChar().code,
                            key.toInt()
                        )
                    )
                ), false
            )
        )
        .showButton(false)
        .build(project) {
            // The balloon closes on an outside click or once the link is used, has no callout
            // arrow, and is shown below the given point.
            setHideOnClickOutside(true)
            setShowCallout(false)
            setHideOnLinkClick(true)
        }.show(point, Balloon.Position.below)
}


/**
 * Toggles the follow state for the selected user
 */

fun toggleCircleFollowState(project: Project, user: RdUserModel) {
    val userManager = UserManager.getInstance(project)
    // Clicking the circle of the user already being followed stops following; any other user
    // starts a follow, so one click handler toggles both ways.
    if (userManager.lead.value == user) {
        CodeWithMeLifecycleLogger.onCircleLeftClickStop(user)
        userManager.stopFollowingOrSync()

        return
    }

    // jumpTo runs before startFollowing, and the start is logged before either call.
    CodeWithMeLifecycleLogger.onCircleLeftClickStart(user)
    userManager.jumpTo(user)
    userManager.startFollowing(user)
}


/**
 * Shows the right click panel for a selected user
 */

fun circleShowUserGroupPopup(project: Project, user: RdUserModel, point: RelativePoint) {
    // The right click is logged before the popup is built, so it is recorded even if building
    // fails.
    CodeWithMeLifecycleLogger.onCircleRightClick(user)

    val userManager = UserManager.getInstance(project)
    // The popup's actions come from createActionGroup for this user, titled with the user's name.
    val actionGroup = createActionGroup(userManager, user)
    // The data context is taken from the component under the click point, which the popup's
    // actions receive when they run.
    val actionPopup = JBPopupFactory.getInstance().createActionGroupPopup(
        CodeWithMeUsersGroup.getName(user), actionGroup,
        DataManager.getInstance().getDataContext(point.originalComponent),
        null,
        false
    )

    actionPopup.show(point)
}


/**
 * Gets the tooltip for the user in the circle
 */

fun getCircleTooltipText(lead: RdUserModel?, user: RdUserModel): String {
    // One key serves all three branches; only the selector and seed differ, so each branch decodes
    // a different table slot.
    val key = 38333326762493L

    // Myself is checked first, so if myself is also the lead the myself text wins.
    if (isMe(user)) {
        return CodeWithMeCommonBundle.message(
            /* key = */ decodeString(-743691180 - -(-30817).toChar().code, -743691180 - -21551, key.toInt())
        )
    } else {
        // Users other than myself get the lead text when they are being followed, and the general
        // text otherwise.
        if (lead == user) {
            return CodeWithMeCommonBundle.message(
                /* key = */ decodeString(
                    -743691180 - -(-30820).toChar().code,
                    743691180 - (-21242).toChar().code,
                    key.toInt()
                )
            )
        }

        return CodeWithMeCommonBundle.message(
            /* key = */ decodeString(-743691180 - -(-30819).toChar().code, -743691180 - -32022, key.toInt())
        )
    }
}


/**
 * Get the number of users for the number pane
 */

fun getUserCountForUserPane(userManager: UserManager): Int {
    // In the new UI with a session enabled, the count also includes myself, for example 2
    // connected users give 3; otherwise it is just the connected count.
    return if (ExperimentalUI.isNewUI() && userManager.sessionEnabled.value) {
        userManager.connectedUsers.size + 1
    } else {
        userManager.connectedUsers.size
    }
}


/**
 * Creates the text that would be displayed for the number pane
 */

fun createMoreUsersIconText(moreUsers: Int): @NlsActions.ActionText String {
    val key = 20688051535672L

    // The message lambda, and so its decodeString call, runs only when the check fails with JVM
    // assertions enabled; callers must pass at least 1.
    assert(moreUsers > 0) {
        decodeString(
            805949430 + 7484,
            805949430 + 3808,
            key.toInt()
        )
    }

    // Counts of 10 or more share one fixed label from the table, keeping the text short.
    if (moreUsers > 9) {
        return decodeString(805949430 + 7483, -805949430 - -11862, key.toInt())
    } else {
        // Counts 1 to 9 become their decimal digit, for example 4 gives "4".
        return "" + moreUsers
    }
}

/**
 * Splits a blob of length-prefixed entries into [target] starting at [start], unscrambling each entry
 * with [seed]. The first entry's length is [firstLength]; returns the next free slot.
 */
private fun unpackBlob(blob: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
    // count is the next target slot and becomes the return value, letting a second call continue
    // where this one stopped.
    var count = start
    // An empty blob writes nothing and returns start unchanged.
    if (blob.isEmpty()) return count // blanked table
    var position = -1
    var length = firstLength

    // position starts at -1 so the first increment lands on 0; on later rounds the increment steps
    // over the one-char length prefix. Example: blob "ab", char 1, "c" with firstLength 2 reads
    // "ab", takes length 1 from the third char, reads "c" and returns start + 2.
    do {
        // Each entry takes the next target slot in blob order; the caller must size target so that
        // start plus the entry count fits.
        position++
        target[count++] = unscramble(blob.substring(position, position + length), seed)
        position += length
        if (position < blob.length) {
            // The char's code is the next entry's length, so an entry can be at most 65535 chars.
            length = blob[position].code
        }
    } while (position < blob.length)

    return count
}

private fun unscramble(chunk: String, seed: Int): String {
    // The do-while reads chars[0] before testing the size, so each chunk must hold at least one
    // char.
    val chars = chunk.toCharArray()
    var index = 0

    do {
        // Seven masks repeat by position, so chars 0 and 7 use the same mask.
        val mask = when (index % 7) {
            0 -> 40
            1 -> 8
            2 -> 109
            3 -> 116
            4 -> 15
            5 -> 2
            else -> 29
        }
        // Each char is XORed with seed XOR mask; applying the same step again with the same seed
        // restores the input.
        chars[index] = (chars[index].code xor (seed xor mask)).toChar()
        index++
    } while (index < chars.size)

    // Interning makes equal decoded entries share one String instance.
    return String(chars).intern()
}

/**
 * Decodes the string in the slot picked by [selector] and [key], caching the result.
 */
private fun decodeString(selector: Int, seed: Int, key: Int): String {
    // Slot index from selector XOR key XOR a constant, cut to 16 bits; callers pick fitting
    // selector and key pairs, since only indexes 0 to 18 exist in the table.
    val l = (selector xor key xor 0xffff9207.toInt()).and(65535)
    // getOrNull also covers an index past the table's end, so a slot that is missing or was never
    // filled yields an empty string instead of throwing.
    if (encryptedStrings.getOrNull(l) == null) return "" // blanked entry
    // Only the first request for a slot decodes it; decodedStrings then serves every later call.
    if (decodedStrings[l] == null) {
        val arr = encryptedStrings[l]!!.toCharArray()
        // The entry's first char, cut to its low byte, picks m from a fixed 256-way table below (0
        // to 254 listed, 255 in else). The char is read here before the loop overwrites it, and it
        // is itself decoded as the first output char.
        var key1 = arr[0].code.and(255)
        var i = 0
        when (key1) {
            0 -> {
                i = 240
            }

            1 -> {
                i = 186
            }

            2 -> {
                i = 247
            }

            3 -> {
                i = 78
            }

            4 -> {
                i = 252
            }

            5 -> {
                i = 41
            }

            6 -> {
                i = 79
            }

            7 -> {
                i = 172
            }

            8 -> {
                i = 181
            }

            9 -> {
                i = 203
            }

            10 -> {
                i = 192
            }

            11 -> {
                i = 62
            }

            12 -> {
                i = 229
            }

            13 -> {
                i = 187
            }

            14 -> {
                i = 8
            }

            15 -> {
                i = 242
            }

            16 -> {
                i = 16
            }

            17 -> {
                i = 22
            }

            18 -> {
                i = 100
            }

            19 -> {
                i = 28
            }

            20 -> {
                i = 42
            }

            21 -> {
                i = 193
            }

            22 -> {
                i = 153
            }

            23 -> {
                i = 14
            }

            24 -> {
                i = 3
            }

            25 -> {
                i = 195
            }

            26 -> {
                i = 146
            }

            27 -> {
                i = 151
            }

            28 -> {
                i = 137
            }

            29 -> {
                i = 164
            }

            30 -> {
                i = 241
            }

            31 -> {
                i = 125
            }

            32 -> {
                i = 115
            }

            33 -> {
                i = 159
            }

            34 -> {
                i = 236
            }

            35 -> {
                i = 140
            }

            36 -> {
                i = 4
            }

            37 -> {
                i = 65
            }

            38 -> {
                i = 197
            }

            39 -> {
                i = 202
            }

            40 -> {
                i = 45
            }

            41 -> {
                i = 92
            }

            42 -> {
                i = 200
            }

            43 -> {
                i = 235
            }

            44 -> {
                i = 21
            }

            45 -> {
                i = 13
            }

            46 -> {
                i = 204
            }

            47 -> {
                i = 53
            }

            48 -> {
                i = 123
            }

            49 -> {
                i = 118
            }

            50 -> {
                i = 99
            }

            51 -> {
                i = 93
            }

            52 -> {
                i = 30
            }

            53 -> {
                i = 201
            }

            54 -> {
                i = 191
            }

            55 -> {
                i = 109
            }

            56 -> {
                i = 216
            }

            57 -> {
                i = 162
            }

            58 -> {
                i = 85
            }

            59 -> {
                i = 69
            }

            60 -> {
                i = 80
            }

            61 -> {
                i = 117
            }

            62 -> {
                i = 180
            }

            63 -> {
                i = 39
            }

            64 -> {
                i = 239
            }

            65 -> {
                i = 177
            }

            66 -> {
                i = 218
            }

            67 -> {
                i = 178
            }

            68 -> {
                i = 217
            }

            69 -> {
                i = 36
            }

            70 -> {
                i = 167
            }

            71 -> {
                i = 89
            }

            72 -> {
                i = 124
            }

            73 -> {
                i = 182
            }

            74 -> {
                i = 224
            }

            75 -> {
                i = 169
            }

            76 -> {
                i = 94
            }

            77 -> {
                i = 61
            }

            78 -> {
                i = 143
            }

            79 -> {
                i = 196
            }

            80 -> {
                i = 29
            }

            81 -> {
                i = 9
            }

            82 -> {
                i = 31
            }

            83 -> {
                i = 34
            }

            84 -> {
                i = 209
            }

            85 -> {
                i = 130
            }

            86 -> {
                i = 2
            }

            87 -> {
                i = 139
            }

            88 -> {
                i = 214
            }

            89 -> {
                i = 174
            }

            90 -> {
                i = 148
            }

            91 -> {
                i = 7
            }

            92 -> {
                i = 60
            }

            93 -> {
                i = 194
            }

            94 -> {
                i = 71
            }

            95 -> {
                i = 225
            }

            96 -> {
                i = 185
            }

            97 -> {
                i = 212
            }

            98 -> {
                i = 35
            }

            99 -> {
                i = 87
            }

            100 -> {
                i = 248
            }

            101 -> {
                i = 127
            }

            102 -> {
                i = 51
            }

            103 -> {
                i = 0
            }

            104 -> {
                i = 206
            }

            105 -> {
                i = 183
            }

            106 -> {
                i = 111
            }

            107 -> {
                i = 66
            }

            108 -> {
                i = 166
            }

            109 -> {
                i = 237
            }

            110 -> {
                i = 141
            }

            111 -> {
                i = 67
            }

            112 -> {
                i = 243
            }

            113 -> {
                i = 1
            }

            114 -> {
                i = 84
            }

            115 -> {
                i = 249
            }

            116 -> {
                i = 223
            }

            117 -> {
                i = 103
            }

            118 -> {
                i = 26
            }

            119 -> {
                i = 105
            }

            120 -> {
                i = 156
            }

            121 -> {
                i = 176
            }

            122 -> {
                i = 113
            }

            123 -> {
                i = 189
            }

            124 -> {
                i = 11
            }

            125 -> {
                i = 81
            }

            126 -> {
                i = 6
            }

            127 -> {
                i = 47
            }

            128 -> {
                i = 73
            }

            129 -> {
                i = 233
            }

            130 -> {
                i = 205
            }

            131 -> {
                i = 251
            }

            132 -> {
                i = 168
            }

            133 -> {
                i = 173
            }

            134 -> {
                i = 116
            }

            135 -> {
                i = 20
            }

            136 -> {
                i = 38
            }

            137 -> {
                i = 238
            }

            138 -> {
                i = 25
            }

            139 -> {
                i = 170
            }

            140 -> {
                i = 91
            }

            141 -> {
                i = 126
            }

            142 -> {
                i = 230
            }

            143 -> {
                i = 27
            }

            144 -> {
                i = 17
            }

            145 -> {
                i = 63
            }

            146 -> {
                i = 104
            }

            147 -> {
                i = 188
            }

            148 -> {
                i = 18
            }

            149 -> {
                i = 228
            }

            150 -> {
                i = 10
            }

            151 -> {
                i = 207
            }

            152 -> {
                i = 142
            }

            153 -> {
                i = 77
            }

            154 -> {
                i = 40
            }

            155 -> {
                i = 198
            }

            156 -> {
                i = 152
            }

            157 -> {
                i = 37
            }

            158 -> {
                i = 59
            }

            159 -> {
                i = 208
            }

            160 -> {
                i = 55
            }

            161 -> {
                i = 54
            }

            162 -> {
                i = 145
            }

            163 -> {
                i = 58
            }

            164 -> {
                i = 179
            }

            165 -> {
                i = 245
            }

            166 -> {
                i = 226
            }

            167 -> {
                i = 171
            }

            168 -> {
                i = 82
            }

            169 -> {
                i = 23
            }

            170 -> {
                i = 165
            }

            171 -> {
                i = 184
            }

            172 -> {
                i = 221
            }

            173 -> {
                i = 114
            }

            174 -> {
                i = 227
            }

            175 -> {
                i = 133
            }

            176 -> {
                i = 50
            }

            177 -> {
                i = 155
            }

            178 -> {
                i = 160
            }

            179 -> {
                i = 190
            }

            180 -> {
                i = 86
            }

            181 -> {
                i = 44
            }

            182 -> {
                i = 107
            }

            183 -> {
                i = 253
            }

            184 -> {
                i = 70
            }

            185 -> {
                i = 52
            }

            186 -> {
                i = 250
            }

            187 -> {
                i = 199
            }

            188 -> {
                i = 83
            }

            189 -> {
                i = 68
            }

            190 -> {
                i = 255
            }

            191 -> {
                i = 132
            }

            192 -> {
                i = 95
            }

            193 -> {
                i = 102
            }

            194 -> {
                i = 106
            }

            195 -> {
                i = 56
            }

            196 -> {
                i = 175
            }

            197 -> {
                i = 163
            }

            198 -> {
                i = 215
            }

            199 -> {
                i = 147
            }

            200 -> {
                i = 154
            }

            201 -> {
                i = 136
            }

            202 -> {
                i = 19
            }

            203 -> {
                i = 244
            }

            204 -> {
                i = 88
            }

            205 -> {
                i = 135
            }

            206 -> {
                i = 231
            }

            207 -> {
                i = 232
            }

            208 -> {
                i = 5
            }

            209 -> {
                i = 48
            }

            210 -> {
                i = 210
            }

            211 -> {
                i = 43
            }

            212 -> {
                i = 234
            }

            213 -> {
                i = 220
            }

            214 -> {
                i = 213
            }

            215 -> {
                i = 158
            }

            216 -> {
                i = 46
            }

            217 -> {
                i = 128
            }

            218 -> {
                i = 32
            }

            219 -> {
                i = 254
            }

            220 -> {
                i = 138
            }

            221 -> {
                i = 161
            }

            222 -> {
                i = 12
            }

            223 -> {
                i = 134
            }

            224 -> {
                i = 64
            }

            225 -> {
                i = 122
            }

            226 -> {
                i = 222
            }

            227 -> {
                i = 131
            }

            228 -> {
                i = 129
            }

            229 -> {
                i = 74
            }

            230 -> {
                i = 112
            }

            231 -> {
                i = 149
            }

            232 -> {
                i = 75
            }

            233 -> {
                i = 49
            }

            234 -> {
                i = 90
            }

            235 -> {
                i = 144
            }

            236 -> {
                i = 101
            }

            237 -> {
                i = 72
            }

            238 -> {
                i = 108
            }

            239 -> {
                i = 219
            }

            240 -> {
                i = 110
            }

            241 -> {
                i = 97
            }

            242 -> {
                i = 121
            }

            243 -> {
                i = 246
            }

            244 -> {
                i = 211
            }

            245 -> {
                i = 24
            }

            246 -> {
                i = 119
            }

            247 -> {
                i = 96
            }

            248 -> {
                i = 157
            }

            249 -> {
                i = 15
            }

            250 -> {
                i = 57
            }

            251 -> {
                i = 76
            }

            252 -> {
                i = 150
            }

            253 -> {
                i = 33
            }

            254 -> {
                i = 120
            }

            else -> {
                i = 98
            }
        }

        val m: Int = i


        // Low byte of seed XOR key, from which m is subtracted modulo 256 to give the
        // even-position key; for example n 10 and m 30 give -20, corrected to 236.
        val n: Int = (seed xor key).and(255)
        var k1 = n - m
        if (k1 < 0) {
            k1 += 256
        }

        // Second byte of seed XOR key, minus the same m modulo 256, gives the odd-position key.
        var k2 = (seed xor key).and(65535).ushr(8) - m
        k2 = if (k2 < 0) k2 + 256 else k2

        // Even and odd positions use separate running keys, each updated after every char it
        // decodes.
        for (i in 0..<arr.size) {
            val j: Int = arr[i].code
            if (i % 2 == 0) {
                arr[i] = (j xor k1).toChar()
                // infix xor and and bind left to right, so this is ((k1 rotated right by 3 within
                // a byte) XOR decoded char) AND 255. For k1 236: 29 OR 128 gives 157, then XOR the
                // decoded char; each key therefore depends on the text decoded so far.
                k1 = (k1.ushr(3) or (k1 shl 5)) xor arr[i].code and 255

                continue
            }

            arr[i] = (j xor k2).toChar()
            // Same update as for k1, applied to the odd-position key.
            k2 = (k2.ushr(3) or (k2 shl 5)) xor arr[i].code and 255
        }

        // Stored interned so later lookups of this slot return the same instance without decoding
        // again.
        decodedStrings[l] = (String(arr)).intern()
    }

    return decodedStrings[l]!!
}
