// Stand-in for the host platform's execution environment.
package com.intellij.execution.runners

class ExecutionEnvironment(val executionId: Long)
