// Stand-in for the host platform's VCS message bundle: the one key the code asks for.
package com.intellij.openapi.vcs

object VcsBundle {
  private val messages = mapOf("tab.title.commit" to "Commit")
  @JvmStatic fun message(key: String): String = messages[key] ?: key
}
