// Stand-in for the host platform's holder of typed user data.
package com.intellij.openapi.util

interface UserDataHolderEx {
  fun <T> putUserData(key: Key<T>, value: T?)
}
