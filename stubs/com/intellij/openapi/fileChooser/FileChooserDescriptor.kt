// Stand-in for the host platform's file chooser descriptors.
package com.intellij.openapi.fileChooser

class FileChooserDescriptor(val chooseFiles: Boolean, val chooseFolders: Boolean)

object FileChooserDescriptorFactory {
  @JvmStatic fun createSingleFileDescriptor() = FileChooserDescriptor(chooseFiles = true, chooseFolders = false)
}
