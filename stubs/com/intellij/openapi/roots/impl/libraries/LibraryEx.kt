// Stand-in for the host platform's library implementation interface: disposal and the library's properties.
package com.intellij.openapi.roots.impl.libraries

import com.intellij.openapi.roots.libraries.Library

interface LibraryEx : Library {
  val isDisposed: Boolean
  val properties: Any?
}
