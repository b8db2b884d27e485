/*
 * Locates a module's composer.json as a virtual file or PSI file, reading under read actions, and
 * holds the Composer key and file names.
 */
package com.intellij.packageChecker.php

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.guessModuleDir
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.psi.PsiFile

object ComposerUtils {
  const val COMPOSER_REQUIRE_LITERAL = "require"
  const val COMPOSER_REQUIRE_DEV_LITERAL = "require-dev"
  const val COMPOSER_BUILD_FILE = "composer.json"

  fun findComposerVirtualFile(module: Module): VirtualFile? = ReadAction.compute<VirtualFile?, Throwable> {
    // Returns null when no module directory can be guessed, when that directory is invalid, or
    // when composer.json is missing, invalid or a directory.
    module.guessModuleDir()?.let { dir ->
      if (dir.isValid) {
        val composeJson = dir.findChild(COMPOSER_BUILD_FILE)
        if (composeJson != null && composeJson.isValid && !composeJson.isDirectory) {
          return@let composeJson
        }
      }
      null
    }
  }

  fun findComposerPsiFile(module: Module): PsiFile? = ReadAction.compute<PsiFile?, Throwable> {
    // Nests the virtual-file lookup inside its own read action and then maps the file to PSI.
    findComposerVirtualFile(module)?.let { it.findPsiFile(module.project) }
  }
}
