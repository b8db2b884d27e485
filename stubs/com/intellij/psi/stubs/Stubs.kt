// Stand-in for the host platform's stub indexes: stub index keys and extensions, the stub updating index with its
// key externalizer, the serializer-name storage and the binary stub builders (a registry the launcher fills).
package com.intellij.psi.stubs

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileTypes.FileType
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.ID
import java.io.DataInput
import java.io.DataOutput
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.stream.Stream

class StubIndexKey<K, Psi> private constructor(name: String) : ID<K, Psi>(name) {
  companion object {
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <K, Psi> createIndexKey(name: String): StubIndexKey<K, Psi> = findByName(name) as? StubIndexKey<K, Psi> ?: StubIndexKey(name)
  }
}

interface StubIndexExtension<K, Psi> {
  fun getKey(): StubIndexKey<K, Psi>
  fun getVersion(): Int

  companion object {
    @JvmField val EP_NAME = host.PlatformExtensionPoint<StubIndexExtension<*, *>>("com.intellij.stubIndex")
  }
}

class SerializedStubTree

/** Writes stub index keys of a forward index entry and reads them back, through the key hooks a subclass gives. */
abstract class StubForwardIndexExternalizer<S> {
  protected abstract fun createStubIndexKeySerializationState(out: DataOutput, set: Set<@JvmSuppressWildcards StubIndexKey<*, *>>): S
  @Throws(IOException::class) protected abstract fun writeStubIndexKey(out: DataOutput, key: StubIndexKey<*, *>, state: S)
  protected abstract fun createStubIndexKeySerializationState(input: DataInput, stubIndexKeyCount: Int): S
  @Throws(IOException::class) protected abstract fun readStubIndexKey(input: DataInput, state: S): ID<*, *>?

  fun saveKeys(out: DataOutput, keys: Set<StubIndexKey<*, *>>) {
    val state = createStubIndexKeySerializationState(out, keys)
    out.writeInt(keys.size)
    for (key in keys) writeStubIndexKey(out, key, state)
  }

  fun readKeys(input: DataInput): List<ID<*, *>?> {
    val count = input.readInt()
    val state = createStubIndexKeySerializationState(input, count)
    return List(count) { readStubIndexKey(input, state) }
  }
}

/** Stub serializer names, one a line in [file]; written back on dispose unless read-only. */
class SerializationManagerImpl(private val file: Path, private val readOnly: Boolean) : Disposable {
  /**
   * Reads plain text lines and drops blank ones, where the platform keeps serializer names in a
   * persistent binary string enumerator.
   */
  val serializerNames: MutableList<String> = if (Files.isRegularFile(file)) Files.readAllLines(file).filter { it.isNotBlank() }.toMutableList() else mutableListOf()
  var isDisposed = false
    private set

  override fun dispose() {
    if (!readOnly) Files.createDirectories(file.parent).also { Files.write(file, serializerNames) }
    isDisposed = true
  }
}

class StubUpdatingIndex(val externalizer: StubForwardIndexExternalizer<*>?, val serializationManager: SerializationManagerImpl?) :
  FileBasedIndexExtension<Int, SerializedStubTree>() {
  override fun getName() = INDEX_ID
  override fun getVersion() = 45

  companion object {
    @JvmField val INDEX_ID: ID<Int, SerializedStubTree> = ID.create("Stubs")
  }
}

interface BinaryFileStubBuilder {
  fun getStubVersion(): Int

  interface CompositeBinaryFileStubBuilder<SubBuilder> : BinaryFileStubBuilder {
    fun getAllSubBuilders(): Stream<SubBuilder>
    fun getSubBuilderVersion(subBuilder: SubBuilder?): String
  }
}

object BinaryFileStubBuilders {
  val builders = ConcurrentHashMap<FileType, BinaryFileStubBuilder>()

  fun getAllRegisteredExtensions(): Map<FileType, BinaryFileStubBuilder> = builders
  fun forFileType(fileType: FileType): BinaryFileStubBuilder? = builders[fileType]
}
