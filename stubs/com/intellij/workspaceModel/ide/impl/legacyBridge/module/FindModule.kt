// Stand-in for the host's bridge from workspace module entities to modules.
package com.intellij.workspaceModel.ide.impl.legacyBridge.module

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.storage.EntityStorage

fun ModuleEntity.findModule(snapshot: EntityStorage): Module? = ModuleManager.getInstance(snapshot.project).findModuleByName(name)
