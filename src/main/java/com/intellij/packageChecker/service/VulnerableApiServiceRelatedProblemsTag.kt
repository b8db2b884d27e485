/*
 * A callback that tags a user data holder with a hash linking a reported problem to the declared
 * dependency element of its package.
 */
package com.intellij.packageChecker.service

import com.intellij.codeInsight.daemon.impl.RELATED_PROBLEMS_CHILD_HASH
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.packageChecker.inspection.problemDescriptor.calculateDeclaredDependencyRelatedId
import com.intellij.psi.PsiElement
import org.jetbrains.security.package_.Package

internal class VulnerableApiServiceRelatedProblemsTag(
  private val pkg: Package,
  private val declaredPackagePsi: PsiElement
) : (UserDataHolderEx) -> Unit {
  override fun invoke(holder: UserDataHolderEx) {
    // The hash is computed fresh on each call from the package and its declared element.
    holder.putUserData(RELATED_PROBLEMS_CHILD_HASH, calculateDeclaredDependencyRelatedId(pkg, declaredPackagePsi))
  }
}
