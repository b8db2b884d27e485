// Stand-in for the host platform's data manager: the data context of a component.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.componentDataContext
import java.awt.Component

class DataManager {
  fun getDataContext(component: Component?): DataContext = componentDataContext(component)

  companion object {
    private val instance = DataManager()
    @JvmStatic fun getInstance(): DataManager = instance
  }
}
