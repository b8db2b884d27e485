// Stand-in for the host platform's user-data holder: keyed values.
package com.intellij.openapi.util

open class UserDataHolderBase {
  val userData = HashMap<String, Any?>()
}
