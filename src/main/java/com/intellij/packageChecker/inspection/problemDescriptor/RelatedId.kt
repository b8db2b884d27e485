package com.intellij.packageChecker.inspection.problemDescriptor

import com.intellij.psi.PsiElement
import org.jetbrains.security.package_.Package

/** An id shared by the problems that come from the declaration [psi] of [pkg]: its coordinates, file and place. */
fun calculateDeclaredDependencyRelatedId(pkg: Package, psi: PsiElement): Int =
  listOf(pkg.coordinates, psi.containingFile?.virtualFile?.path, psi.textRange.startOffset).hashCode()
