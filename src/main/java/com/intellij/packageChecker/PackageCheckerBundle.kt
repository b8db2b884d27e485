package com.intellij.packageChecker

import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.PackageCheckerBundle"

object PackageCheckerBundle {
  private val bundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
    MessageFormat.format(bundle.getString(key), *params)

  fun messagePointer(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): Supplier<String> =
    Supplier { message(key, *params) }
}
