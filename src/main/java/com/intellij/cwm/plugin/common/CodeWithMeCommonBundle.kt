package com.intellij.cwm.plugin.common

import com.intellij.DynamicBundle

private const val BUNDLE = "messages.CodeWithMeCommonBundle"

object CodeWithMeCommonBundle : DynamicBundle(BUNDLE) {
  /** The text of [key]; a key the bundle does not hold (a blanked one) reads as itself. */
  fun message(key: String, vararg params: Any?): String = if (containsKey(key)) getMessage(key, *params) else key
}
