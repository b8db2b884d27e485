// Stand-in for the host's Go modules workspace entities: a dependency entity owned by a module or a workspace.
package com.goide.vgo.project.workspaceModel.entities

import com.intellij.platform.workspace.jps.entities.ModuleId

class VgoModuleEntity(val moduleId: ModuleId)

class VgoDependencyEntity(val module: VgoModuleEntity?, val workspace: VgoModuleEntity?)
