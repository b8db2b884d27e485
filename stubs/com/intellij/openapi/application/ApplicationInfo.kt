// Stand-in for the host platform's product information: the version the launcher plays.
package com.intellij.openapi.application

class ApplicationInfo private constructor() {
  fun getMajorVersion(): String = "2025"
  fun getMinorVersionMainPart(): String = "2"

  companion object {
    private val instance = ApplicationInfo()
    @JvmStatic fun getInstance(): ApplicationInfo = instance
  }
}
