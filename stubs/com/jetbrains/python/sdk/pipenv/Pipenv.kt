// Stand-in for the host's Python support: the Pipenv file of a module, read from its folder on disk.
package com.jetbrains.python.sdk.pipenv

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.sdk.getBaseDir

/** Pipfile in the module's folder, or null. */
fun Module.getPipFile(): VirtualFile? = getBaseDir()?.findChild("Pipfile")?.takeUnless { it.isDirectory }
