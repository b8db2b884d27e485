// Stand-in for the host platform's virtual file system storage version.
package com.intellij.openapi.vfs.newvfs.persistent

object FSRecords {
  @JvmStatic fun getVersion(): Int = 57
}
