/*
 * Resolves package-checker messages by key from one resource bundle, either at once or lazily.
 */
package com.intellij.packageChecker

import com.intellij.DynamicBundle
import java.util.function.Supplier
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.PackageCheckerBundle"

object PackageCheckerBundle : DynamicBundle(BUNDLE) {
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)

  /**
   * The Supplier looks the message up on each get(), not when the pointer is made.
   */
  fun messagePointer(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): Supplier<String> =
    Supplier { message(key, *params) }
}
