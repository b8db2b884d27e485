// Stand-in for the host platform's extension points: instances of the classes plugin.xml registers.
package com.intellij.openapi.extensions

import com.intellij.openapi.project.Project

class ProjectExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getExtensions(project: Project): List<T> = host.Extensions.projectExtensions(project, name) as List<T>

  fun getExtensionList(project: Project): List<T> = getExtensions(project)

  fun <V : T> findExtension(instanceOf: Class<V>, project: Project): V? =
    getExtensions(project).firstNotNullOfOrNull { if (instanceOf.isInstance(it)) instanceOf.cast(it) else null }

  fun <V : T> findExtensionOrFail(instanceOf: Class<V>, project: Project): V =
    findExtension(instanceOf, project) ?: throw IllegalArgumentException("could not find extension ${instanceOf.name} of $name")
}

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = host.Extensions.appExtensions(name) as List<T>
  /**
   * extensions is a List in this stub, where the platform's ExtensionPointName gives an array.
   */
  val extensions: List<T> get() = extensionList

  fun <V : T> findExtension(instanceOf: Class<V>): V? =
    extensionList.firstNotNullOfOrNull { if (instanceOf.isInstance(it)) instanceOf.cast(it) else null }

  fun <V : T> findExtensionOrFail(instanceOf: Class<V>): V =
    findExtension(instanceOf) ?: throw IllegalArgumentException("could not find extension ${instanceOf.name} of $name")

  companion object {
    @JvmStatic fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
  }
}
