package com.intellij.cwm.plugin

import com.intellij.DynamicBundle

private const val BUNDLE = "messages.CodeWithMeBackendBundle"

object CodeWithMeBackendBundle : DynamicBundle(BUNDLE) {
  /** The text of [key]; a key the bundle does not hold (a blanked one) reads as itself. */
  fun message(key: String, vararg params: Any?): String = if (containsKey(key)) getMessage(key, *params) else key
}
