package com.intellij.indexing.shared.message

import java.text.MessageFormat
import java.util.ResourceBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.SharedIndexesBundle"

object SharedIndexesBundle {
  private val bundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
    MessageFormat.format(bundle.getString(key), *params)
}
