// Stand-in for the host platform's build-system model: a dependency as a build script declares it, with its element.
package com.intellij.buildsystem.model

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.psi.PsiElement

class DeclaredDependency(val unifiedDependency: UnifiedDependency, val psiElement: PsiElement)
