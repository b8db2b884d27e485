// Stand-in for the host platform's run profiles and configurations.
package com.intellij.execution.configurations

import com.intellij.openapi.project.Project

interface RunProfile { fun getName(): String }
interface RunConfiguration : RunProfile { fun getProject(): Project }
