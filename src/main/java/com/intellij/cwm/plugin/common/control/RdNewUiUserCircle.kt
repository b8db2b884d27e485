/*
 * Renders one collaborating user as a round avatar widget whose letter, colors, stroke and call
 * badge follow a user model. update stores the model, repaints, and, when given a project and a
 * lifetime, subscribes to the user's telephony flags under a nested lifetime that the next update
 * terminates, so only the latest model's subscriptions stay live. Clicks and hover reach the
 * constructor callbacks only after a model is set. Tooltip and self-label texts come from the
 * message bundle, with keys produced by the companion's string table.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.control.Circle.CircleState
import com.intellij.cwm.plugin.common.control.icons.coolIcon.CWMCoolUserWidget
import com.intellij.cwm.plugin.common.control.icons.coolIcon.CWMCoolUserWidgetStroke
import com.intellij.cwm.plugin.common.control.icons.coolIcon.TelephonyState
import com.intellij.cwm.plugin.common.telephony.TelephonyManager
import com.intellij.cwm.plugin.common.toolbar.CodeWithMeUsersGroup
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.ide.ui.customization.CustomizationUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.ClientProperty
import com.intellij.ui.ColorUtil
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.TelephonyProperties
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

/**
 * data may start null; clicks and hover then do nothing until update supplies a model.
 */
class RdNewUiUserCircle(val onLeftClick: (RdUserModel, MouseEvent) -> Unit,
                        val onRightClick: (RdUserModel) -> Unit,
                        val getTooltip: (RdUserModel) -> String,
                        private var data: RdUserModel? = null) : IRdUserCircle {
  override val view = CWMCoolUserWidget("")
  /**
   * Created by the latest update from its lifetime; terminating it drops every telephony
   * subscription that update made, and it stays null when no lifetime was passed.
   */
  private var lastUpdateLifetime: LifetimeDefinition? = null

  override var state = CircleState.NORMAL
    set(value) {
      field = value
      // The when is an expression over the enum, so a new CircleState will not compile without its
      // stroke here.
      view.stroke = when (value) {
        CircleState.NORMAL -> CWMCoolUserWidgetStroke.None
        CircleState.FOLLOWED -> CWMCoolUserWidgetStroke.Follow
        CircleState.FULL_SYNC -> CWMCoolUserWidgetStroke.FullSync
      }
      view.repaint()
    }

  init {
    ClientProperty.put(view, CustomizationUtil.DISABLE_CUSTOMIZE_POPUP_KEY, true)
    view.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        // Before the first update there is no model to pass, so the click is ignored.
        val model = data ?: return

        // Buttons other than left and right fall through without any callback.
        if (SwingUtilities.isLeftMouseButton(e)) {
          onLeftClick(model, e)
        }
        else if (SwingUtilities.isRightMouseButton(e)) {
          onRightClick(model)
        }
      }

      override fun mouseEntered(e: MouseEvent) {
        data ?: return
        // The tooltip text is rebuilt on every hover, so it reflects the current model and
        // callback output.
        showToolTip()
      }
    })
  }

  override val userModel get() = data

  override fun update(userModel: RdUserModel, project: Project?, userProperties: RdUserProperties?, lifetime: Lifetime?) {
    // Ends the previous user's telephony subscriptions before new ones are created.
    lastUpdateLifetime?.terminate()

    lastUpdateLifetime = lifetime?.createNested()
    data = userModel

    view.background = getBackgroundColor(userModel)
    view.foreground = getForegroundColor(userModel)
    // Needs a non-empty name, since name[0] on an empty string throws.
    view.text = userModel.name[0].uppercaseChar().toString()
    // The badge stays cleared unless telephony advice sets it again below.
    view.telephonyState = null
    view.repaint()

    // Without a project there is no TelephonyManager to ask, so no badge is shown.
    if (project == null) return

    // If no lifetime was passed, lastUpdateLifetime is null and nothing is subscribed.
    lastUpdateLifetime?.let { adviseOnTelephony(userProperties, project, it) } ?: return
  }

  private fun adviseOnTelephony(userProperties: RdUserProperties?, project: Project, lifetime: Lifetime) {
    // The badge is hidden when the local user can still join a call or the property is null;
    // otherwise each of the four flags re-derives the badge whenever it changes.
    userProperties?.telephonyProperty?.advise(lifetime) { telephonyProperty ->
      if (TelephonyManager.getInstance(project).canJoinCall() || telephonyProperty == null) {
        view.telephonyState = null
        return@advise
      }
      telephonyProperty.isJoinedToCall.advise(lifetime) {
        view.telephonyState = telephonyProperty.getState()
      }
      telephonyProperty.isMicrophoneEnabled.advise(lifetime) {
        view.telephonyState = telephonyProperty.getState()
      }
      telephonyProperty.isCameraEnabled.advise(lifetime) {
        view.telephonyState = telephonyProperty.getState()
      }
      telephonyProperty.isSharingEnabled.advise(lifetime) {
        view.telephonyState = telephonyProperty.getState()
      }
    }
  }

  /**
   * The JVM name avoids a clash with the private extension below, which also compiles to a method
   * getState taking TelephonyProperties.
   */
  @JvmName("telephonyStateOf")
  internal fun getState(telephonyProperties: TelephonyProperties): TelephonyState? = telephonyProperties.getState()

  /**
   * Not joined gives null; after that, screen sharing beats camera, and camera beats microphone.
   * Example: joined with camera and mic both on yields CamOn. An unset value counts as off.
   */
  private fun TelephonyProperties.getState(): TelephonyState? {
    if (isJoinedToCall.valueOrNull != true) return null
    if (isSharingEnabled.valueOrNull == true) return TelephonyState.ScreenSharingOn
    if (isCameraEnabled.valueOrNull == true) return TelephonyState.CamOn
    return if (isMicrophoneEnabled.valueOrNull == true) TelephonyState.MicOn else TelephonyState.MicOff
  }

  private fun showToolTip() {
    // No tooltip is set while any popup is open.
    if (JBPopupFactory.getInstance().isPopupActive) return
    val model = data ?: return
    val tooltip = getTooltip(model)

    // A null or empty callback text shows the name alone; otherwise a bundle message combines the
    // name, the tooltip foreground as hex, and the callback text.
    view.toolTipText = if (tooltip.isNullOrEmpty()) getName(model)
    else CodeWithMePlatformBundle.message(decodeString(-1992531135, -1992528966, 81920213670821L.toInt()),
                                          getName(model), ColorUtil.toHex(CWMDrawingData.getToolTipForeground()), tooltip)
  }

  private fun getName(user: RdUserModel): String {
    var text: String? = null
    // Only the local user gets an extra bundle label; for others text stays null.
    if (user.isMe()) {
      val isGuest = CodeWithMePlatformBundle.message(decodeString(1717754287, 1717747133, 129636715651401L.toInt()))
      text = isGuest
    }

    return CodeWithMeUsersGroup.getNameWithInfo(user, CodeWithMeUsersGroup.getAdditionText(user, text), false)
  }

  companion object {
    /**
     * Per-position keys for unpacking the table, cycled every seven characters and each xored with
     * 48.
     */
    private val CHUNK_KEYS = intArrayOf(14, 74, 88, 25, 3, 19, 2)

    /**
     * 256 entries indexed by the low byte of an entry's first character, giving the amount
     * subtracted from both starting keys in decodeString.
     */
    private val SHIFTS = intArrayOf(
      26, 56, 207, 87, 45, 144, 249, 220, 154, 235,
      254, 171, 97, 88, 174, 191, 146, 107, 11, 121,
      17, 57, 214, 132, 120, 122, 203, 12, 114, 150,
      67, 166, 182, 14, 85, 194, 101, 177, 62, 246,
      3, 124, 47, 49, 133, 110, 201, 192, 195, 172,
      53, 168, 202, 130, 25, 36, 115, 186, 198, 188,
      181, 226, 109, 245, 86, 247, 38, 15, 222, 73,
      136, 178, 204, 151, 102, 228, 63, 113, 108, 112,
      93, 71, 5, 82, 233, 20, 92, 142, 23, 215,
      22, 141, 117, 103, 9, 219, 104, 156, 248, 96,
      223, 135, 59, 232, 167, 27, 70, 129, 81, 94,
      95, 234, 200, 16, 143, 217, 89, 31, 66, 19,
      238, 170, 255, 176, 118, 24, 79, 116, 244, 148,
      28, 165, 183, 131, 65, 164, 205, 185, 213, 30,
      216, 8, 18, 241, 251, 78, 147, 52, 72, 60,
      29, 218, 225, 153, 41, 184, 46, 209, 91, 35,
      236, 187, 119, 98, 199, 208, 239, 83, 48, 50,
      149, 229, 69, 76, 40, 37, 159, 74, 190, 43,
      13, 240, 155, 253, 158, 127, 193, 227, 58, 0,
      32, 99, 231, 212, 44, 242, 126, 210, 161, 252,
      1, 75, 61, 139, 169, 105, 42, 237, 33, 243,
      123, 125, 64, 137, 77, 179, 138, 163, 100, 162,
      250, 54, 55, 173, 21, 189, 90, 84, 180, 39,
      51, 140, 6, 4, 7, 34, 206, 196, 197, 68,
      230, 106, 175, 128, 160, 221, 211, 2, 224, 111,
      152, 157, 145, 80, 134, 10)

    private val encodedStrings: Array<String>
    /**
     * One slot per table index, filled on the first decode of that entry.
     */
    private val decodedStrings = arrayOfNulls<String>(8)

    // Unpacks the length-prefixed string table; each chunk is xor-masked per character.
    init {
      val result = ArrayList<String>(8)
      // The paired number is the first chunk's length; every later chunk is preceded by one
      // character whose code is its length.
      for ((source, firstLength) in listOf("" to 11, "" to 10)) {
        if (source.isEmpty()) continue // blanked table
        var pos = 0
        var length = firstLength
        while (true) {
          val chunk = source.substring(pos, pos + length).toCharArray()
          for (j in chunk.indices) {
            chunk[j] = (chunk[j].code xor (48 xor CHUNK_KEYS[j % 7])).toChar()
          }
          result += String(chunk).intern()
          pos += length
          if (pos >= source.length) break
          length = source[pos].code
          pos++
        }
      }
      encodedStrings = result.toTypedArray()
    }

    // Decodes a table entry lazily with rolling keys for even and odd positions, caching the result.
    private fun decodeString(id: Int, key: Int, seed: Int): String {
      // Only the low 16 bits of id xor seed xor 0x38e1 select the entry; key affects only the
      // character keys.
      val index = (id xor seed xor 0x38e1) and 0xffff
      if (index >= encodedStrings.size) return "" // blanked entry
      // A cached entry is returned without decoding again.
      decodedStrings[index]?.let { return it }

      val chars = encodedStrings[index].toCharArray()
      val shift = SHIFTS[chars[0].code and 0xff]
      val mixed = key xor seed
      // The starting keys are the first and second bytes of key xor seed, each minus shift and
      // wrapped into 0..255; for example, byte 10 with shift 26 gives 10 - 26 + 256 = 240.
      var evenKey = ((mixed and 0xff) - shift).let { if (it < 0) it + 256 else it }
      var oddKey = (((mixed and 0xffff) ushr 8) - shift).let { if (it < 0) it + 256 else it }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // After each character its key is rotated right by 3 within 8 bits and xored with the
          // decoded character, so each output depends on earlier ones of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // The result is interned and cached, so later calls with the same index return it directly.
      return String(chars).intern().also { decodedStrings[index] = it }
    }
  }
}
