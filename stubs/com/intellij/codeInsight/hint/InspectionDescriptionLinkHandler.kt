// Stand-in for the host platform's InspectionDescriptionLinkHandler: the description of an inspection,
// read from the plug-in's inspectionDescriptions/<shortName>.html resource.
package com.intellij.codeInsight.hint

import com.intellij.codeInsight.highlighting.TooltipLinkHandler
import com.intellij.openapi.editor.Editor

open class InspectionDescriptionLinkHandler : TooltipLinkHandler() {
  override fun getDescription(refSuffix: String, editor: Editor): String? =
    javaClass.classLoader.getResource("inspectionDescriptions/$refSuffix.html")?.readText()
}
