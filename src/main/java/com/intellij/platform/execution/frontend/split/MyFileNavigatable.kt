package com.intellij.platform.execution.frontend.split

import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.jetbrains.rd.ide.model.FilePositionModel
import com.jetbrains.rd.ide.model.ThinClientBuildModel

/** Navigation of a build message: asks the backend to open its original position. */
class MyFileNavigatable(val project: Project, private val buildModel: ThinClientBuildModel, private val filePosition: FilePositionModel) : Navigatable {
  override fun navigate(requestFocus: Boolean) = buildModel.navigateToFile.fire(filePosition)
}
