package com.intellij.packageChecker.toolwindow.preview

import kotlinx.html.SPAN
import kotlinx.html.br

/** What the title of a vulnerable package adds after its coordinates. */
internal object PackageHtmlRendererRenderVulnerableTitleClosure1x1x1 : (SPAN) -> Unit {
  override fun invoke(span: SPAN) {
    with(span) {
      +" is vulnerable"
      br()
    }
  }
}

/** What the title of a safe package adds after its coordinates. */
internal object PackageHtmlRendererRenderSafeTitleClosure1x1x1 : (SPAN) -> Unit {
  override fun invoke(span: SPAN) {
    with(span) {
      +" has no known vulnerabilities"
    }
  }
}

/** The default: a title adds nothing after the coordinates. */
internal object PackageHtmlRendererPackageTitleClosure : (SPAN) -> Unit {
  override fun invoke(span: SPAN) {}
}
