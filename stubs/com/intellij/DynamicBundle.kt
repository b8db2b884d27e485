// Stand-in for the host platform's base of a plug-in's message bundle: the texts of a resource bundle, formatted with
// their parameters.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(private val pathToBundle: String) {
  private val bundle by lazy { ResourceBundle.getBundle(pathToBundle) }

  fun containsKey(key: String): Boolean = bundle.containsKey(key)

  fun getMessage(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
