// Stand-in for the host platform's marker of template languages.
package com.intellij.psi.templateLanguages

interface TemplateLanguage
