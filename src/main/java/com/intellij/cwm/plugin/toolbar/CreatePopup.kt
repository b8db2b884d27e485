/*
 * Builds the host-side popup for starting and sharing a collaborative session: a permissions combo
 * box beside a start or copy-link button, a red button row, and a bottom pane that switches
 * between an info panel and the user list as the session-enabled signal changes. Four helper
 * methods move the main button between its start, starting, link-copied and copy-link looks, and
 * each one overwrites the text, icon, enabled flag and colour client properties. Display strings
 * and property keys come from a companion table that the static initializer unpacks once, and
 * decode resolves each entry on first use. Listeners and coroutines are bound to the popup's
 * lifetime.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CWMNewStartSessionPopup
import com.intellij.cwm.plugin.common.toolbar.RdUserActionGroup
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.cwm.plugin.j.T
import com.intellij.cwm.plugin.j.g
import com.intellij.cwm.plugin.j.t
import com.intellij.cwm.plugin.j.x
import com.intellij.cwm.plugin.options.CodeWithMeEnterpriseConfiguration
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.ui.SpinningProgressIcon
import com.intellij.ui.components.labels.LinkLabel
import com.intellij.ui.components.panels.Wrapper
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.permissions.SharedPermissionManagerListener
import java.awt.event.ActionEvent
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.SwingConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Extends the shared start-session popup, adding permission controls and a per-user permission
 * icon.
 */
private class CreatePopup(private val event: AnActionEvent, private val project: Project) : CWMNewStartSessionPopup(event) {

  override fun beforeShow(): Boolean {
    // The listener lives as long as the popup. It repaints the user list so that the icons chosen
    // in getUserState follow permission changes, and it is attached before the base class finishes
    // preparing the popup.
    CwmSharedPermissionManager.getInstance(project).addListener(lifetime, object : SharedPermissionManagerListener {
      override fun permissionsChanged() {
        myUserList.repaint()
      }
    })

    return super.beforeShow()
  }

  override fun createMiddlePane(): JComponent {
    // The combo box is built first because the start button captures it and disables it while a
    // session is starting.
    val permissionsCombobox = CWMHostPopupHandlerNewUI.createPermissionsCombobox(event, project)

    val middlePane = panel {
      row {
        // Gaps are top, left, bottom, right. The combo box keeps 12 on its right and the button
        // has 0 on its left, so the two sit 12 apart.
        cell(permissionsCombobox)
          .align(AlignX.LEFT)
          .customize(UnscaledGaps(6, 20, 6, 12))
          .applyToComponent { isOpaque = false }

        createStartLinkButton(permissionsCombobox)
          .customize(UnscaledGaps(6, 0, 6, 20))
      }

      row {
        // Only the low 32 bits of the literal survive toInt. Each method has its own salt, and
        // decode XORs it with the id to find the table slot, so every id must stay paired with the
        // salt of its own method.
        val salt = 130893768709440L.toInt()
        createRedButton(CodeWithMeBackendBundle.message(decode(-345369450 - 8917, 345369450 + 23397, salt))) {
          T.r.r(project)
        }
          .customize(UnscaledGaps(6, 20, 6, 20))
      }

      row {
        // The separator is shown only while sessionEnabledProperty is true.
        cell(createSeparator(ListSeparator(), false))
          .align(Align.FILL)
          .customize(UnscaledGaps(4, 0, 0, 0))
          .visibleIf(sessionEnabledProperty)
      }
    }
      .withMinimumWidth(280)
      .apply {
        isOpaque = false
      }
    if (LobbyServerConfiguration.r() != null) {
      CWMHostPopupHandlerNewUI.r(arrayOfNulls(2))
    }
    return middlePane
  }

  /**
   * Reads the company name from the enterprise configuration application service.
   */
  override fun getCompanyName(): String {
    val configurations = CWMHostPopupHandlerNewUI.r()
    val salt = 50339471594164L.toInt()
    val serviceClass = CodeWithMeEnterpriseConfiguration::class.java
    val service = ApplicationManager.getApplication().getService(serviceClass)
    // The exception message includes the service class name, its class loader and the current
    // client id, and it is thrown only when both the configurations value and the service are
    // null.
    if (configurations == null && service == null) {
      throw RuntimeException(decode(1840091730 - 23595, -1840091730 + 21936, salt) + serviceClass.name +
                             decode(1840091730 - 23598, -1840091730 + 10358, salt) + serviceClass.classLoader +
                             decode(1840091730 - 23597, -1840091730 + 35183, salt) + ClientId.currentOrNull + ")")
    }
    return service!!.companyName
  }

  override fun createBottomPane(): JComponent {
    val wrapper = Wrapper()

    // Rebuilds the bottom pane's content each time sessionEnabled is signalled, for as long as the
    // popup lifetime lasts.
    userManager.sessionEnabled.advise(lifetime) { sessionEnabled ->
      val configurations = CWMHostPopupHandlerNewUI.r()
      if (!sessionEnabled) {
        val infoPanel = panel {
          row {
            val rowConfigurations = CWMHostPopupHandlerNewUI.r()
            val salt = 114063012373554L.toInt()
            val settingsClass = CodeWithMeSystemSettings::class.java
            // Holds the settings service first, then its enabled flag
            var enabled: Any? = ApplicationManager.getApplication().getService(settingsClass)
            // The enabled flag is read from the settings service only when rowConfigurations is
            // null, and a missing service raises an exception that includes the class name, loader
            // and client id.
            if (rowConfigurations == null) {
              if (enabled == null) {
                throw RuntimeException(decode(-1565893290 - 23712, 1565893290 + 9301, salt) + settingsClass.name +
                                       decode(-1565893290 - 23711, -1565893290 + 3702, salt) + settingsClass.classLoader +
                                       decode(-1565893290 - 23710, -1565893290 - 11160, salt) + ClientId.currentOrNull + ")")
              }
              enabled = (enabled as CodeWithMeSystemSettings).isCodeWithMeEnabled.value
            }
            // A true flag selects the first message key and a false flag selects the second.
            val cwmDisabledMessageText =
              if (enabled as Boolean)
                CodeWithMeBackendBundle.message(decode(-1565893290 - 23709, -1565893290 - 3924, salt))
              else
                CodeWithMeBackendBundle.message(decode(-1565893290 - 23708, -1565893290 - 21091, salt))
            // The 30 is the maximum line length before the DSL wraps the text.
            text(
              cwmDisabledMessageText,
              30,
            )
              .applyToComponent {
                foreground = UIUtil.getLabelInfoForeground()
              }
              .customize(UnscaledGaps(4, 20, 0, 20))
          }

          row {
            val salt = 30252193522513L.toInt()
            // The label text and the address passed to the browser both come from bundle messages.
            // The address key is decoded with its own inline salt.
            val link: LinkLabel<Unit> =
              LinkLabel(CodeWithMeCommonBundle.message(decode(1556063040 + 25759, 1556063040 + 45573, salt)),
                        AllIcons.Ide.External_link_arrow) { _, _ ->
                BrowserUtil.browse(CodeWithMeCommonBundle.message(
                  decode(-2006157420 + 36619, -2006157420 + 55206, 35598695047702L.toInt())))
              }
            // Places the text left of the icon so the external-link arrow trails the words.
            link.horizontalTextPosition = SwingConstants.LEFT

            cell(link).customize(UnscaledGaps(6, 20, 8, 20))
          }
        }
        infoPanel.isOpaque = false

        // The info panel is installed first. When configurations is non-null the user list
        // replaces it, so the list then shows in both branches.
        wrapper.setContent(infoPanel)
        if (configurations != null) {
          wrapper.setContent(myUserList)
        }
      }
      else {
        wrapper.setContent(myUserList)
      }

      // Repacks the popup to fit the new content only when it is already visible or configurations
      // is present.
      if (configurations != null || isVisible) {
        pack(true, true)
      }
    }

    return wrapper
  }

  /**
   * Keeps the base class's state text but swaps in the icon of the permission mode derived from
   * the client's permission model.
   */
  override fun getUserState(action: RdUserActionGroup): Pair<String, Icon> {
    val manager = CwmSharedPermissionManager.getInstance(project)
    // The non-null assertion requires that the user's client id has a live session in this
    // project; otherwise this throws.
    val clientPermissionModel = manager.getClientPermissionModel(ClientSessionsManager.getProjectSession(project, action.user.getClientId())!!)
    return super.getUserState(action).first to with(CWMHostPopupHandlerNewUI) { clientPermissionModel.toMode() }.icon
  }

  /**
   * The same test picks both the initial look and the click behaviour. Configurations present or
   * sessions disabled means start a session; otherwise the button copies the link.
   */
  private fun Row.createStartLinkButton(combobox: ComboBox<Any>): Cell<JButton> {
    return button("") { event: ActionEvent ->
      val configurations = CWMHostPopupHandlerNewUI.r()
      // The cast holds because this handler is attached only to this button.
      val button = event.source as JButton
      if (configurations != null || !userManager.sessionEnabled.value) {
        startSession(button, combobox)
      }
      else {
        // The project is passed to t.r.r, then the copied animation plays.
        t.r.r(project)
        showLinkCopiedAnimation(button)
      }
    }
    .applyToComponent {
      val configurations = CWMHostPopupHandlerNewUI.r()
      if (configurations != null || !userManager.sessionEnabled.value) {
        setStartSession(this)
      }
      else {
        setCopyLink(this)
      }
      // When sessions become disabled the button reverts to its start look. Moving to the
      // copy-link look happens instead through showLinkCopiedAnimation.
      sessionEnabledProperty.afterChange { enabled: Boolean ->
        if (!enabled) {
          setStartSession(this)
        }
      }
      isFocusable = false
    }
    .align(AlignX.FILL)
  }

  /**
   * The combo box stays disabled until g.r.r invokes the trailing lambda, which shows the copied
   * look and re-enables the combo box.
   */
  private fun startSession(button: JButton, combobox: ComboBox<Any>) {
    combobox.isEnabled = false
    setSessionStarting(button)
    g.r.r(project, false, { x.G.r(project).r_4() }) {
      showLinkCopiedAnimation(button)
      combobox.isEnabled = true
    }
  }

  private fun showLinkCopiedAnimation(button: JButton) {
    setLinkCopied(button)
    // Runs on the EDT under the popup lifetime. It waits 800 ms, or 0 when configurations is
    // non-null, and then restores the copy-link look. If the popup's lifetime ends first, the
    // restore is tied to that lifetime.
    lifetime.launch(Dispatchers.EDT) {
      val configurations = CWMHostPopupHandlerNewUI.r()
      delay((if (configurations != null) 0 else 800).toDuration(DurationUnit.MILLISECONDS))
      setCopyLink(button)
    }
  }

  /**
   * Shows the confirmation text with green background and foreground client properties, clears the
   * icon and default style, and keeps the button clickable.
   */
  private fun setLinkCopied(button: JButton) {
    val salt = 103254074936354L.toInt()
    button.isEnabled = true
    button.icon = null
    button.text = CodeWithMeBackendBundle.message(decode(1233892980 - 52671, 1233892980 - 53606, salt))
    button.putClientProperty(decode(1233892980 - 52670, -1233892980 + 65095, salt), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    button.putClientProperty(decode(1233892980 - 52669, -1233892980 + 63109, salt), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    button.putClientProperty(decode(1233892980 - 52668, -1233892980 + 64409, salt), CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG)
    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  /**
   * Clears the three colour properties that setLinkCopied sets and restores the invite icon, so
   * the green state does not linger.
   */
  private fun setCopyLink(button: JButton) {
    val salt = 94832705175050L.toInt()
    button.isEnabled = true
    button.icon = AllIcons.CodeWithMe.CwmInvite
    button.text = CodeWithMeBackendBundle.message(decode(172750260 - 6947, -172750260 + 7956, salt))
    button.putClientProperty(decode(172750260 - 6946, -172750260 + 28585, salt), null)
    button.putClientProperty(decode(172750260 - 6945, 172750260 - 15717, salt), null)
    button.putClientProperty(decode(172750260 - 6944, 172750260 - 23667, salt), null)
    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  /**
   * Disables the button and shows a spinner while clearing the colour properties.
   */
  private fun setSessionStarting(button: JButton) {
    val salt = 46908435796297L.toInt()
    button.isEnabled = false
    button.icon = SpinningProgressIcon()
    button.text = CodeWithMeBackendBundle.message(decode(1196931240 + 64814, 1196931240 + 62492, salt))
    button.putClientProperty(decode(1196931240 + 64809, -1197062310 + 53084, salt), null)
    button.putClientProperty(decode(1196931240 + 64808, 1197062310 - 57754, salt), null)
    button.putClientProperty(decode(1196931240 + 64815, 1197062310 - 49828, salt), null)
    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  /**
   * The start text is set before startSessionTask is launched, and that task receives the same
   * text. The button then renders with the default style.
   */
  private fun setStartSession(button: JButton) {
    val salt = 71764871735515L.toInt()
    val text = CodeWithMeBackendBundle.message(decode(-263188560 + 15511, -263188560 + 11583, salt))
    button.text = text
    lifetime.launch {
      startSessionTask(text, button)
    }
    button.isEnabled = false
    button.toolTipText = CodeWithMeBackendBundle.message(decode(-263188560 + 15510, -263188560 + 3277, salt))
    button.icon = null
    button.putClientProperty(decode(-263188560 + 15507, 263188560 - 300, salt), null)
    button.putClientProperty(decode(-263188560 + 15506, -263188560 + 7918, salt), null)
    button.putClientProperty(decode(-263188560 + 15509, -263188560 - 32, salt), null)
    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
  }

  /**
   * Holds the string table used by every decode call in this class.
   */
  private companion object {
    // XOR keys applied while unpacking the string table
    private val PACKED_KEYS = intArrayOf(26, 118, 116, 40, 40, 76, 83)

    // Substitution table indexed by the first character of an encoded entry
    private val SUBSTITUTION = intArrayOf(
      179, 174, 247, 234, 205, 192, 190, 80, 41, 243, 111, 95, 27, 152, 251, 204,
      11, 126, 42, 52, 118, 117, 196, 169, 31, 92, 166, 116, 30, 188, 103, 29,
      6, 114, 83, 187, 201, 206, 133, 55, 108, 46, 211, 20, 134, 221, 78, 150,
      241, 0, 209, 135, 86, 57, 237, 147, 62, 16, 15, 156, 129, 213, 146, 214,
      168, 69, 136, 240, 183, 178, 7, 253, 66, 191, 195, 132, 88, 28, 161, 65,
      96, 153, 24, 90, 225, 84, 210, 228, 61, 233, 131, 19, 220, 68, 189, 26,
      226, 141, 124, 229, 149, 239, 145, 148, 182, 38, 82, 109, 119, 113, 18, 50,
      59, 184, 34, 254, 218, 202, 51, 102, 123, 5, 100, 227, 74, 194, 48, 215,
      198, 49, 89, 173, 157, 23, 127, 58, 170, 180, 140, 2, 208, 125, 164, 207,
      72, 56, 79, 121, 186, 162, 106, 47, 142, 98, 35, 163, 44, 115, 10, 112,
      181, 128, 216, 193, 53, 199, 165, 76, 252, 77, 40, 171, 70, 155, 197, 14,
      63, 120, 12, 139, 130, 137, 200, 60, 104, 158, 248, 67, 212, 242, 249, 235,
      45, 250, 223, 232, 94, 8, 91, 203, 54, 73, 3, 71, 244, 39, 224, 144,
      87, 143, 33, 122, 43, 9, 107, 17, 37, 22, 81, 21, 64, 97, 13, 238,
      25, 4, 236, 172, 245, 99, 151, 159, 105, 101, 217, 230, 167, 222, 32, 75,
      93, 154, 255, 160, 176, 231, 85, 185, 219, 246, 138, 36, 175, 110, 1, 177,
    )

    /**
     * Filled once by init with 32 slots. decodedStrings is a cache of the same size, indexed by
     * the same slot number.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings = arrayOfNulls<String>(32)

    // Unpacks two length-prefixed string blobs into the encoded string table
    init {
      val strings = arrayOfNulls<String>(32)
      var count = 0
      var packed = ""
      var segmentLength = 10
      var position = -1
      var key = 15
      var secondPart = false
      while (true) {
        position++
        val chars = packed.substring(position, position + segmentLength).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (key xor PACKED_KEYS[index % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position < packed.length) {
          segmentLength = packed[position].code
          continue
        }
        if (secondPart) {
          break
        }
        secondPart = true
        packed = ""
        segmentLength = 2
        position = -1
        key = 121
      }
      encodedStrings = strings
    }

    // Decodes an entry of the string table on first use and caches it
    private fun decode(id: Int, seed: Int, salt: Int): String {
      // The 16-bit mask keeps the result non-negative, but only results from 0 to 31 fit the
      // table.
      val index = (id xor salt xor 0xffffa492.toInt()) and 0xffff
      // The cache is keyed by slot alone, so seed matters only on the first call for each slot.
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The first character is masked to 0..255, so it always indexes within the 256-entry
        // table, and it is read before the loop changes it.
        val shift = SUBSTITUTION[chars[0].code and 0xff]
        val mixed = seed xor salt
        // The low byte of seed XOR salt feeds the even positions and the next byte feeds the odd
        // ones, each reduced by the shift. For example, 5 - 20 = -15 wraps to 241.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 (1 becomes 32) and then mixes in the decoded
            // character. Each key therefore depends on every earlier character of the same parity,
            // so decoding must run from the start.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
