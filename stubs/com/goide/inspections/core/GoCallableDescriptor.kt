// Stand-in for the host's Go callable descriptors: a package-qualified call resolves to the function of the
// imported package (methods of values are not resolved by this plain reader).
package com.goide.inspections.core

import com.goide.psi.GoCallExpr
import com.goide.psi.GoFile

sealed class GoCallableDescriptor(val importPath: String, val name: String) {
  companion object {
    @JvmStatic fun of(call: GoCallExpr, allowUnresolved: Boolean): GoCallableDescriptor? =
      (call.containingFile as? GoFile)?.imports?.get(call.qualifier)?.let { GoFunctionDescriptor(it, call.name) }
  }
}

class GoFunctionDescriptor(importPath: String, name: String) : GoCallableDescriptor(importPath, name)

class GoMethodDescriptor(importPath: String, val receiver: String, name: String) : GoCallableDescriptor(importPath, name)
