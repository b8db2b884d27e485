// Stand-in for the host platform's location of a test or run target.
package com.intellij.execution

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement

abstract class Location<E : PsiElement> {
  abstract fun getPsiElement(): E
  abstract fun getProject(): Project
  abstract fun <T : PsiElement> getAncestors(ancestorClass: Class<T>, strict: Boolean): Iterator<Location<T>>
  abstract fun getModule(): Module?
  open fun getNavigatable(): Navigatable? = null
}
