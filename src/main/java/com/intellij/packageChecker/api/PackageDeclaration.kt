package com.intellij.packageChecker.api

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import org.jetbrains.security.package_.Package

/**
 * A package as a build file declares it: the element that declares it and, where known, the
 * package's range inside that element.
 */
data class PackageDeclaration(
  val pkg: Package,
  val psiElement: PsiElement,
  val textRange: TextRange? = null,
)
