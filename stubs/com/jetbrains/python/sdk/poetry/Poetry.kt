// Stand-in for the host's Python support: Poetry files of a module, read from its folder on disk.
package com.jetbrains.python.sdk.poetry

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.sdk.getBaseDir

/** pyproject.toml in the module's folder, or null. */
fun Module.getPyProjectToml(): VirtualFile? = getBaseDir()?.findChild("pyproject.toml")?.takeUnless { it.isDirectory }

/** poetry.lock in the module's folder, or null. */
fun Module.getPoetryLock(): VirtualFile? = getBaseDir()?.findChild("poetry.lock")?.takeUnless { it.isDirectory }
