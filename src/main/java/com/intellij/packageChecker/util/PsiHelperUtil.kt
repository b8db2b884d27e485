package com.intellij.packageChecker.util

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiTextFactory

/**
 * Makes PSI from text for the build-file fixes: the new version text of a requirements.txt clause, or
 * a quoted TOML string value, which then takes the place of the old element through PsiElement.replace.
 */
object PsiHelperUtil {
  /** A detached element holding [text]; null when [text] is blank, so nothing gets replaced. */
  fun makePsiElementFromText(text: String, project: Project): PsiElement? {
    if (text.isBlank()) return null
    return PsiTextFactory.getInstance(project).createElementFromText(text)
  }
}
