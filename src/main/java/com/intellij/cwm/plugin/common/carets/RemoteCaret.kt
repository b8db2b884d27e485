/*
 * Wraps a remote user's caret data and reads that user's name from it; managers() always returns
 * null.
 */
package com.intellij.cwm.plugin.common.carets

import com.jetbrains.codeWithMe.model.RdUserModel

/** A remote user's caret. */
class RemoteCaret(val data: RemoteCaretData) {
  val userName: String get() = data.user.name

  companion object {
    @JvmStatic fun managers(): Any? = null
  }
}

class RemoteCaretData(val user: RdUserModel)
