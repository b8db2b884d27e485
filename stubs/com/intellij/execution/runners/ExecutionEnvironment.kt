// Stand-in for the host platform's execution environment: one run of a profile by an executor.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunProfile

class ExecutionEnvironment(val executionId: Long, val executor: Executor = Executor.RUN, val runProfile: RunProfile? = null,
                           val runnerAndConfigurationSettings: RunnerAndConfigurationSettings? = null)
