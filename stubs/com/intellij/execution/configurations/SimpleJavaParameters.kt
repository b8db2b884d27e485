// Stand-in for the host platform's Java process parameters.
package com.intellij.execution.configurations

class SimpleJavaParameters { val vmParameters = mutableListOf<String>() }
