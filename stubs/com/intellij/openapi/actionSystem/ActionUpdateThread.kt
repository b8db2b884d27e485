// Stand-in for the host platform's action update thread: where an action's update runs.
package com.intellij.openapi.actionSystem

enum class ActionUpdateThread { BGT, EDT }
