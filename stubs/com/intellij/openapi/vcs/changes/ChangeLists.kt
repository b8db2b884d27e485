// Stand-in for the host platform's change lists: changes of the opened folder that the launcher marks (`vcs-mark`),
// kept in change lists; a change goes to the current client's active list, else to the default one.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vcs.impl.ActiveChangeListTracker
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class Change(val path: String, val type: Type) {
  enum class Type { MODIFICATION, NEW, DELETED }
}

class LocalChangeList(val id: String, val name: String) {
  val changes: MutableList<Change> = CopyOnWriteArrayList()
}

interface ChangeListListener {
  fun changeListsChanged() {}
}

open class ChangeListAdapter : ChangeListListener

open class ChangeListManager(val project: Project) {
  private val lists = CopyOnWriteArrayList(listOf(LocalChangeList(UUID.randomUUID().toString(), "Changes")))
  private val listeners = CopyOnWriteArrayList<ChangeListListener>()

  val changeLists: List<LocalChangeList> get() = lists.toList()
  val defaultChangeList: LocalChangeList get() = lists.first()

  fun areChangeListsEnabled(): Boolean = true
  fun findChangeList(name: String): LocalChangeList? = lists.firstOrNull { it.name == name }
  fun addChangeList(name: String, comment: String?): LocalChangeList = LocalChangeList(UUID.randomUUID().toString(), name).also { lists += it; fire() }

  fun addChangeListListener(listener: ChangeListListener, disposable: Disposable) {
    listeners += listener
    Disposer.register(disposable) { listeners -= listener }
  }

  /** The launcher marks a file changed on behalf of the current client; returns the list it landed in. */
  fun markChanged(path: String, type: Change.Type): LocalChangeList {
    val id = project.getService(ActiveChangeListTracker::class.java).getActiveChangeListId()
    val list = lists.firstOrNull { it.id == id } ?: defaultChangeList
    lists.forEach { l -> l.changes.removeIf { it.path == path } }
    list.changes += Change(path, type)
    fire()
    return list
  }

  private fun fire() = listeners.forEach { it.changeListsChanged() }

  companion object {
    @JvmStatic fun getInstance(project: Project): ChangeListManager = ChangeListManagerImpl.getInstanceImpl(project)
  }
}

/** The launcher tracks no deleted-on-disk, switched, locked or unversioned files: those are always empty. */
class ChangeListManagerImpl(project: Project) : ChangeListManager(project) {
  val deletedFiles: List<String> = emptyList()
  val modifiedWithoutEditing: List<String> = emptyList()
  val switchedFilesMap: Map<String, String> = emptyMap()
  val switchedRoots: Map<String, String> = emptyMap()
  val lockedFolders: List<String> = emptyList()
  val logicallyLockedFolders: Map<String, String> = emptyMap()
  val unversionedFilesPaths: List<String> = emptyList()

  companion object {
    @JvmStatic fun getInstanceImpl(project: Project): ChangeListManagerImpl = project.getService(ChangeListManagerImpl::class.java)
  }
}
