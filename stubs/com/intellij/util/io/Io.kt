// Stand-in for the host platform's persistent storage helpers.
package com.intellij.util.io

import java.io.DataInput
import java.io.DataOutput
import java.nio.file.Files
import java.nio.file.Path

object DataInputOutputUtil {
  @JvmStatic fun writeINT(out: DataOutput, value: Int) = out.writeInt(value)
  @JvmStatic fun readINT(input: DataInput): Int = input.readInt()
}

/** Names numbered from 1 in the order they were first enumerated, kept one a line in [file]. */
class SimpleStringPersistentEnumerator(private val file: Path) {
  private val names: MutableList<String> = if (Files.isRegularFile(file)) Files.readAllLines(file).filter { it.isNotBlank() }.toMutableList() else mutableListOf()

  @Synchronized
  fun enumerate(name: String): Int {
    val at = names.indexOf(name)
    if (at >= 0) return at + 1
    names += name
    Files.createDirectories(file.toAbsolutePath().parent)
    Files.write(file, names)
    return names.size
  }

  @Synchronized
  fun valueOf(id: Short): String? = names.getOrNull(id - 1)
}

object PersistentEnumerator {
  @JvmStatic fun getVersion(): Int = 7
}
