// Stand-in for the host platform's plain-text PSI file: the host's file for text in no language.
package com.intellij.psi.impl.source

typealias PsiPlainTextFileImpl = host.PlainTextFile
