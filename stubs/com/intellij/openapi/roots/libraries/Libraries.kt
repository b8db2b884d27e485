// Stand-in for the host platform's libraries: the project library table, read from the real library definitions of the
// opened folder, .idea/libraries/*.xml (the IDE's own format: <component name="libraryTable"><library name="..."> with
// <properties maven-id="group:artifact:version"/> and <CLASSES><root url="jar://$PROJECT_DIR$/lib/a.jar!/"/></CLASSES>).
// A change of such a file reads the table again and tells its listeners which libraries were added or removed.
package com.intellij.openapi.roots.libraries

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectLocator
import com.intellij.openapi.vfs.VirtualFileManager
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface Library {
  val name: String?
  val presentableName: String
}

class LibraryTable internal constructor(private val project: Project) {
  interface Listener {
    fun afterLibraryAdded(newLibrary: Library) {}
    fun afterLibraryRenamed(library: Library, oldName: String?) {}
    fun beforeLibraryRemoved(library: Library) {}
    fun afterLibraryRemoved(library: Library) {}
  }

  private val listeners = CopyOnWriteArrayList<Listener>()
  @Volatile var libraries: Array<Library> = read()
    private set

  fun addListener(listener: Listener) { listeners += listener }
  fun getLibraryByName(name: String): Library? = libraries.firstOrNull { it.name == name }

  internal fun reload() {
    val old = libraries.associateBy { (it as host.HostLibrary).definition }
    libraries = read()
    val new = libraries.associateBy { (it as host.HostLibrary).definition }
    old.filterKeys { it !in new }.values.forEach { lib -> listeners.forEach { it.beforeLibraryRemoved(lib); it.afterLibraryRemoved(lib) } }
    new.filterKeys { it !in old }.values.forEach { lib -> listeners.forEach { it.afterLibraryAdded(lib) } }
  }

  private fun read(): Array<Library> {
    val dir = File(project.basePath ?: return emptyArray(), ".idea/libraries")
    return dir.listFiles { f -> f.name.endsWith(".xml") }.orEmpty().sortedBy { it.name }.flatMap { file ->
      val text = file.readText()
      host.parseXml(text)?.children.orEmpty().filter { it.name == "library" }.map { host.HostLibrary.read(it, text, project.basePath!!) }
    }.toTypedArray()
  }
}

object LibraryTablesRegistrar {
  private val tables = ConcurrentHashMap<Project, LibraryTable>()

  init {
    VirtualFileManager.listeners += { file ->
      if (file.parent?.name == "libraries" && file.parent?.parent?.name == ".idea") {
        ProjectLocator.guessProjectForFile(file)?.let { tables[it]?.reload() }
      }
    }
  }

  @JvmStatic fun getInstance() = this
  fun getLibraryTable(project: Project): LibraryTable = tables.getOrPut(project) { LibraryTable(project) }
}
