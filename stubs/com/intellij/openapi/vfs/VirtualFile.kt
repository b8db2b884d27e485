// Stand-in for the host platform's virtual file system: files of the real disk.
package com.intellij.openapi.vfs

import java.io.File

open class VirtualFile protected constructor(private val file: File) {
  val path: String get() = file.path
  val name: String get() = file.name
  val extension: String? get() = file.extension.ifEmpty { null }
  val nameWithoutExtension: String get() = file.nameWithoutExtension
  val isDirectory: Boolean get() = file.isDirectory
  /**
   * Checks the disk on every call, whereas the platform's flag only turns false once its file
   * system has seen the deletion.
   */
  val isValid: Boolean get() = file.exists()
  val parent: VirtualFile? get() = file.parentFile?.let { of(it) }
  val children: Array<VirtualFile> get() = file.listFiles()?.sortedBy { it.name }?.map { of(it) }?.toTypedArray() ?: emptyArray()
  val url: String get() = "file://$path"
  val length: Long get() = file.length()
  fun toNioPath(): java.nio.file.Path = file.toPath()

  fun findChild(name: String): VirtualFile? = File(file, name).takeIf { it.exists() }?.let { of(it) }
  fun findFileByRelativePath(relative: String): VirtualFile? = File(file, relative).takeIf { it.exists() }?.let { of(it) }
  fun contentsToByteArray(): ByteArray = file.readBytes()
  fun readText(): String = file.readText()
  /**
   * Writes straight to disk and notifies listeners at once, with no write action, which the
   * platform requires.
   */
  fun setBinaryContent(bytes: ByteArray) { file.writeBytes(bytes); VirtualFileManager.changed(this) }

  override fun equals(other: Any?) = other is VirtualFile && other.file == file
  override fun hashCode() = file.hashCode()
  override fun toString() = "file://$path"

  companion object {
    fun of(file: File): VirtualFile = VirtualFile(file.absoluteFile.normalize())
  }
}

/** Tells the stand-ins that watch files (build systems, language support) that a file changed on disk. */
object VirtualFileManager {
  val listeners: MutableList<(VirtualFile) -> Unit> = java.util.concurrent.CopyOnWriteArrayList()
  fun changed(file: VirtualFile) = listeners.toList().forEach { it(file) }
}

object LocalFileSystem {
  @JvmStatic fun getInstance() = this
  fun findFileByPath(path: String): VirtualFile? = File(path).takeIf { it.exists() }?.let { VirtualFile.of(it) }
  fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)
}

object VfsUtilCore {
  @JvmStatic fun loadText(file: VirtualFile): String = file.readText()
}
