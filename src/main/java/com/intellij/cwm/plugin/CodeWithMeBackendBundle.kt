package com.intellij.cwm.plugin

import java.text.MessageFormat
import java.util.ResourceBundle

private const val BUNDLE = "messages.CodeWithMeBackendBundle"

object CodeWithMeBackendBundle {
  private val bundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  /** The text of [key]; a key the bundle does not hold (a blanked one) reads as itself. */
  fun message(key: String, vararg params: Any?): String =
    if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *params) else key
}
