/*
 * Shows a warning banner in the header of backend tool windows that cannot be opened for clients,
 * but only while the project has followers. A message-bus listener checks each tool window as it
 * is shown, and a listener on the follower list adds banners to every open window when followers
 * first appear and removes them when the last one leaves. A dismissed banner is remembered through
 * the KEY client property on the window decorator, and that mark is cleared when the session is
 * disabled. Bundle keys and KEY's name come from a packed string table in the companion, decoded
 * on first use and cached.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

/**
 * Keep track of client changes and raises warning notification about client tool windows trying to be opened.
 * Checks tool window ids against [BackendToolWindowModeProvider]
 */
@Suppress("UnstableApiUsage")
class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
  /**
   * Holds the string table and KEY, shared by every tracker instance.
   */
  companion object {
    // per-position masks applied when unpacking the string table
    private val UNPACK_MASKS = intArrayOf(81, 92, 20, 127, 50, 115, 119)

    // substitution table selected by the first character of an encoded entry
    private val DECODE_TABLE = intArrayOf(
      221, 233, 116, 141, 84, 151, 190, 163, 43, 222, 54, 5, 70, 26, 80, 75,
      238, 204, 101, 62, 218, 83, 36, 27, 118, 226, 214, 104, 17, 207, 47, 157,
      10, 249, 239, 51, 200, 34, 251, 160, 98, 126, 146, 107, 193, 99, 213, 52,
      159, 209, 41, 156, 241, 20, 194, 210, 144, 55, 145, 232, 114, 150, 140, 13,
      255, 173, 77, 82, 243, 208, 135, 60, 23, 127, 111, 245, 31, 240, 220, 134,
      130, 121, 128, 177, 42, 74, 254, 212, 229, 253, 236, 219, 164, 73, 19, 71,
      147, 63, 112, 59, 38, 91, 35, 50, 244, 12, 95, 148, 165, 53, 237, 110,
      58, 29, 123, 225, 215, 205, 93, 94, 89, 242, 120, 44, 246, 11, 168, 122,
      155, 0, 248, 131, 4, 174, 57, 217, 97, 153, 183, 56, 32, 78, 115, 68,
      152, 8, 72, 39, 138, 132, 40, 250, 195, 109, 231, 206, 227, 100, 96, 234,
      176, 90, 187, 202, 64, 171, 158, 172, 137, 180, 149, 125, 65, 185, 224, 24,
      46, 179, 129, 169, 81, 178, 49, 106, 136, 230, 61, 3, 166, 25, 252, 108,
      2, 119, 18, 22, 6, 113, 30, 162, 175, 66, 37, 211, 228, 15, 223, 21,
      143, 235, 69, 203, 86, 170, 247, 79, 9, 192, 181, 139, 184, 124, 133, 76,
      85, 105, 103, 161, 197, 188, 117, 1, 88, 186, 67, 154, 182, 201, 14, 199,
      45, 189, 198, 191, 7, 167, 48, 16, 87, 142, 196, 102, 216, 92, 33, 28
    )

    /**
     * Two unpacking passes fill the eight slots, and the second starts at the slot count returned
     * by the first.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(8).also {
      val count = unpackStrings(it, 0, "", 7, 64)
      unpackStrings(it, count, "", 30, 110)
    }

    /**
     * Same indexing as encodedStrings, filled lazily by decodeString.
     */
    private val decodedStrings = arrayOfNulls<String>(8)

    /**
     * Set to true on a decorator whose banner the user closed, checked in addNotification, and
     * removed when the session is disabled.
     */
    val KEY: Key<Boolean> = Key.create<Boolean>(decodeString(101972460 - 29868, -101972460 - -10635, 34222197465279L.toInt()))

    // Splits length-prefixed chunks of data into target, unmasking each character.
    private fun unpackStrings(target: Array<String?>, start: Int, data: String, firstLength: Int, mask: Int): Int {
      // Returns the next free slot so that calls can be chained. The first chunk's length is
      // firstLength, and every later chunk's length is the character just before it.
      var count = start
      var length = firstLength
      var offset = 0
      // Empty data writes no slot and returns start unchanged.
      if (data.isEmpty()) return count
      while (true) {
        val chars = data.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          // The mask for position j is mask xor UNPACK_MASKS[j % 7], so with mask 64 position 0
          // uses 64 xor 81 = 17.
          chars[j] = (chars[j].code xor (mask xor UNPACK_MASKS[j % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        offset += length
        if (offset >= data.length) return count
        length = data[offset].code
        offset++
      }
    }

    // Decodes and caches an entry of the string table.
    private fun decodeString(selector: Int, seed: Int, key: Int): String {
      // Only the low 16 bits are kept, and the result must land in 0..7 to index the eight-slot
      // arrays.
      val index = (selector xor key xor 0xffffe5f9.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      // A missing entry returns "" without caching it.
      val chars = (encodedStrings[index] ?: return "").toCharArray()
      val offset = DECODE_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      // The low byte of seed xor key minus the offset, wrapped into 0..255 (10 - 20 becomes 246);
      // oddMask does the same with the second byte.
      var evenMask = (mixed and 0xff) - offset
      if (evenMask < 0) evenMask += 256
      var oddMask = ((mixed and 0xffff) ushr 8) - offset
      if (oddMask < 0) oddMask += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenMask).toChar()
          // The mask is rotated right by 3 within a byte and mixed with the decoded character, so
          // each even position depends on the ones before it.
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Later calls with the same index return this cached value.
      decodedStrings[index] = decoded
      return decoded
    }
  }

  init {
    val connection = project.messageBus.connect()
    // Throws if the project has no session for the local client.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!

    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // Windows shown while there are no followers are skipped here and handled later by the
        // follower sweep.
        if (!hasFollowers()) return

        val backendToolWindowMode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)
        if (backendToolWindowMode.isUnsupported) {
          addNotification(toolWindow)
        }
      }
    })

    // Tracks whether banners are currently applied, so follower events act only on the change
    // between empty and non-empty.
    var isShown = false

    // Runs on every list event. For example, a second follower joining while isShown is true does
    // nothing.
    UserManager.getInstance(project).followers.advise(project.lifetime) { _: IViewableList.Event<*> ->
      val hasFollowers = hasFollowers()

      if (hasFollowers && !isShown) {
        isShown = true

        // show missing notifications
        val toolWindowManager = ToolWindowManager.getInstance(project)
        // Catches windows that were already shown before any follower arrived.
        for (id in toolWindowManager.toolWindowIds) {
          val backendToolWindow = toolWindowManager.getToolWindow(id) ?: continue
          val backendToolWindowMode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)
          if (backendToolWindowMode.isUnsupported) {
            addNotification(backendToolWindow)
          }
        }
      }
      else if (!hasFollowers && isShown) {
        isShown = false

        val toolWindowManager = ToolWindowManager.getInstance(project)
        for (id in toolWindowManager.toolWindowIds) {
          val backendToolWindow = toolWindowManager.getToolWindow(id) ?: continue
          // removeNotification touches only headers that are a MyNotification.
          removeNotification(backendToolWindow)
        }
      }
    }

    // Recover decorators state when disabled
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      // Clearing KEY lets previously dismissed banners appear again in a later session.
      val toolWindowManager = ToolWindowManager.getInstance(project)
      for (id in toolWindowManager.toolWindowIds) {
        val backendToolWindow = toolWindowManager.getToolWindow(id) ?: continue
        // Same skip condition as addNotification, so only decorators that could carry KEY are
        // visited.
        if (backendToolWindow.contentManagerIfCreated == null) continue
        val internalDecorator = (backendToolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl
                                ?: continue
        ClientProperty.remove(internalDecorator, KEY)
      }
    }
  }

  /**
   * Reads the live follower list each time instead of caching it.
   */
  private fun hasFollowers(): Boolean {
    return UserManager.getInstance(project).followers.isNotEmpty()
  }

  private fun addNotification(window: ToolWindow) {
    // Windows whose content has not been created get no banner now, but a later toolWindowShown or
    // follower sweep can add it.
    if (window.contentManagerIfCreated == null) return
    val internalDecorator = (window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // A banner the user closed stays closed until KEY is cleared.
    if (ClientProperty.get(internalDecorator, KEY) == true) return

    // The banner is installed only when the header slot is empty, so a header set elsewhere is
    // never replaced.
    val decoratorIsNotDirty = internalDecorator.headerComponent == null
    if (decoratorIsNotDirty) {
      val notificationPanel = MyNotification()
      notificationPanel.setText(CodeWithMeBackendBundle.message(decodeString(-1170717240 - 3222, 1170717240 - 3012, 84612026457289L.toInt())))
      notificationPanel.toolTipText = CodeWithMeBackendBundle.message(decodeString(-1170717240 - 3221, -1170717240 - -12408, 84612026457289L.toInt()))
      notificationPanel.setCloseAction {
        val headerComponent = internalDecorator.headerComponent
        // Only marks the window as dismissed if the header is still this tracker's panel.
        if (headerComponent is MyNotification) {
          ClientProperty.put(internalDecorator, KEY, true)
          internalDecorator.headerComponent = null
        }
      }

      internalDecorator.headerComponent = notificationPanel
    }
  }

  private fun removeNotification(window: ToolWindow) {
    if (window.contentManagerIfCreated == null) return
    val internalDecorator = (window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return

    val headerComponent = internalDecorator.headerComponent
    // Leaves KEY untouched, so a dismissal survives followers leaving and rejoining.
    if (headerComponent is MyNotification) {
      internalDecorator.headerComponent = null
    }
  }

  /**
   * A distinct subclass lets the code recognise its own header panel with an is-check.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
}
