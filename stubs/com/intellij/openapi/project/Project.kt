// Stand-in for the host platform's Project.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.util.messages.MessageBus

interface Project : ComponentManager, Disposable {
  val name: String
  val basePath: String?
  val isDisposed: Boolean
  val messageBus: MessageBus
  /** Tells whether the project is gone, for tasks that should then be dropped. */
  val disposed: com.intellij.openapi.application.Condition<Any?> get() = com.intellij.openapi.application.Condition { isDisposed }
}
