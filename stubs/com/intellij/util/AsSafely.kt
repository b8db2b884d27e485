// Stand-in for the host platform's safe cast helper.
package com.intellij.util

inline fun <reified T> Any?.asSafely(): T? = this as? T
