// Stand-in for the host platform's global inspection run: the context, reference entities of modules, problems on
// modules and the processor that collects them.
package com.intellij.codeInspection

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

open class RefEntity(val name: String)

class RefModule(val module: Module) : RefEntity(module.name)

class RefManager(val project: Project) {
  fun getRefModule(module: Module): RefModule? = RefModule(module)
}

class GlobalInspectionContext(val project: Project) {
  val refManager = RefManager(project)
}

interface ProblemDescriptionsProcessor {
  fun addProblemElement(refEntity: RefEntity?, vararg commonProblemDescriptors: CommonProblemDescriptor)
}

/** A problem of a whole module. */
class ModuleProblemDescriptor(override val descriptionTemplate: String, val module: Module, override val fixes: Array<out QuickFix<*>>?) :
  com.intellij.openapi.util.UserDataHolderBase(), CommonProblemDescriptor
