// Stand-in for the host platform's TooltipLinkHandler (codeInsight.linkHandler extension): handles clicks on
// "#prefix/suffix" links in inspection tooltips; the host passes the part after the registered prefix.
package com.intellij.codeInsight.highlighting

import com.intellij.openapi.editor.Editor

abstract class TooltipLinkHandler {
  open fun handleLink(refSuffix: String, editor: Editor): Boolean = false
  open fun getDescription(refSuffix: String, editor: Editor): String? = null
}
