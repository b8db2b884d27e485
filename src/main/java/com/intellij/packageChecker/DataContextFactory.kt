/*
 * Caches DataContext lambdas in one concurrent map shared by three overloads, so repeated requests
 * with the same node inputs return the same instance. Each context answers a few data ids and
 * gives null for the rest.
 */
package com.intellij.packageChecker

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.security.package_.Package

/**
 * Makes, once per key, the data contexts that tree nodes hand to actions: the project, the build
 * file, the module and, for a package, the element that declares it.
 */
@Service(Service.Level.PROJECT)
class DataContextFactory {
  /**
   * Keyed by a list of the arguments. Lists compare by elements, so equal arguments hit the same
   * entry, and null elements are allowed even though the map forbids null keys.
   */
  private val contexts = ConcurrentHashMap<List<Any?>, DataContext>()

  /**
   * The build-file context answers project, file and module; every other data id gives null.
   */
  fun getOrCreateDataContext(buildFile: VirtualFile?, module: Module?, project: Project): DataContext =
    contexts.getOrPut(listOf(buildFile, module, project)) {
      DataContext { dataId ->
        when (dataId) {
          CommonDataKeys.PROJECT.name -> project
          CommonDataKeys.VIRTUAL_FILE.name -> buildFile
          MODULE_KEY -> module
          else -> null
        }
      }
    }

  /**
   * Package contexts give no project, and the PSI element is resolved anew by resolver on each
   * lookup rather than cached.
   */
  fun getOrCreateDataContext(buildFile: VirtualFile?, module: Module?, pkg: Package,
                             resolver: (VirtualFile?, Module?, Package) -> PsiElement?): DataContext =
    contexts.getOrPut(listOf(buildFile, module, pkg)) {
      DataContext { dataId ->
        when (dataId) {
          CommonDataKeys.VIRTUAL_FILE.name -> buildFile
          CommonDataKeys.PSI_ELEMENT.name -> resolver(buildFile, module, pkg)
          MODULE_KEY -> module
          else -> null
        }
      }
    }

  /** The context of a library's node: the library. */
  fun getOrCreateDataContext(library: com.intellij.openapi.roots.libraries.Library): DataContext =
    contexts.getOrPut(listOf(library)) { DataContext { dataId -> if (dataId == LIBRARY_KEY) library else null } }

  companion object {
    /**
     * Plain string ids, matched against dataId just like the CommonDataKeys names.
     */
    private const val LIBRARY_KEY = "library"
    private const val MODULE_KEY = "module"
    fun getInstance(project: Project): DataContextFactory = project.service()
  }
}
