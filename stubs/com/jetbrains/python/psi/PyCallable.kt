// Stand-in for the host's Python callables: a function a call resolves to, by its qualified name.
package com.jetbrains.python.psi

class PyCallable(val qualifiedName: String?)
