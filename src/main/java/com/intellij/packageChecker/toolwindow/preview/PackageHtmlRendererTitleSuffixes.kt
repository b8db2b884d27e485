package com.intellij.packageChecker.toolwindow.preview

import kotlinx.html.SPAN
import kotlinx.html.br

/** What the title of a vulnerable package adds after its coordinates. */
internal object PackageHtmlRendererVulnerableTitleSuffix : (SPAN) -> Unit {
  override fun invoke(span: SPAN) {
    with(span) {
      +" is vulnerable"
      br()
    }
  }
}

/** What the title of a safe package adds after its coordinates. */
internal object PackageHtmlRendererSafeTitleSuffix : (SPAN) -> Unit {
  override fun invoke(span: SPAN) {
    with(span) {
      +" has no known vulnerabilities"
    }
  }
}

/** The default: a title adds nothing after the coordinates. */
internal object PackageHtmlRendererNoTitleSuffix : (SPAN) -> Unit {
  override fun invoke(span: SPAN) {}
}
