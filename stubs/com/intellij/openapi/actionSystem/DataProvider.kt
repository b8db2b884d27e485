// Stand-in for the host platform's DataProvider: a component that answers data requests by id.
package com.intellij.openapi.actionSystem

fun interface DataProvider {
  fun getData(dataId: String): Any?
}
