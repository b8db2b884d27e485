// Stand-in for the host platform's process handler.
package com.intellij.execution.process

open class ProcessHandler
