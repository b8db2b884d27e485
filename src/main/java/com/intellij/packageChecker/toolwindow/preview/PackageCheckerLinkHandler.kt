/*
 * Turns the package checker's tooltip links into actions and descriptions. LinkHandlerUtil writes
 * two link kinds, dependency and cve, as name=value pairs joined by '&'. handleLink and
 * getDescription read them back through parseRefSuffix. A dependency link opens the vulnerable
 * dependencies tab if needed and selects the package. A cve link opens its decoded reference in
 * the browser when it begins with a TRUSTED_HOSTS entry. Descriptions come from an
 * InspectionDescriptionLinkHandler.
 */
package com.intellij.packageChecker.toolwindow.preview

import com.intellij.codeInsight.highlighting.TooltipLinkHandler
import com.intellij.codeInsight.hint.InspectionDescriptionLinkHandler
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.editor.Editor
import com.intellij.packageChecker.toolwindow.tree.panel.VulnerableDependenciesProblemTab.Companion.createAndOpen
import com.intellij.packageChecker.toolwindow.tree.panel.VulnerableDependenciesProblemTab.Companion.isVisible
import com.intellij.packageChecker.toolwindow.tree.panel.VulnerableDependenciesProblemTab.Companion.selectPackage

import java.net.URLDecoder
import java.net.URLEncoder

import org.jetbrains.annotations.VisibleForTesting

class PackageCheckerLinkHandler : TooltipLinkHandler() {
    @VisibleForTesting
    fun getInspectionDescriptionLinkHandler(): InspectionDescriptionLinkHandler = InspectionDescriptionLinkHandler()

    override fun handleLink(refSuffix: String, editor: Editor): Boolean {
        logger.debug("handleLink with refSuffix: ", refSuffix)
        // With no project the suffix falls through to the cve check and returns false unless it
        // starts with cve.
        if (editor.project != null && refSuffix.startsWith(DEPENDENCY)) {
            val parameters = parseRefSuffix(refSuffix.removePrefix("$DEPENDENCY?"))
            val moduleModelId = parameters[MODULE_MODEL_ID]
            val pkgCoordinates = parameters[PKG_COORDINATES]
            logger.debug("moduleModelId: ", moduleModelId, ", pkgCoordinates: ", pkgCoordinates)
            // Without pkgCoordinates nothing is selected, yet the link still counts as handled.
            pkgCoordinates?.let {
                val project = editor.project!!
                // The tab is created only when hidden, so selectPackage runs against an open tab.
                if (!isVisible(project)) {
                    createAndOpen(project)
                }
                selectPackage(project, pkgCoordinates, moduleModelId)
            }
            return true
        }

        if (refSuffix.startsWith(CVE)) {
            val parameters = parseRefSuffix(refSuffix.removePrefix("$CVE?"))
            // buildLink URL-encodes the reference so any '&' or '=' inside it cannot split the
            // parameters; decoding restores the original text.
            parameters[REFERENCE]?.let { encodedReference ->
                val reference = URLDecoder.decode(encodedReference, "UTF-8")
                logger.debug("reference: ", reference)
                // A reference matching no prefix is dropped silently, but the link is still
                // reported as handled.
                if (TRUSTED_HOSTS.any { reference.startsWith(it) }) {
                    BrowserUtil.browse(reference)
                }
            }
            return true
        }
        return false
    }

    override fun getDescription(refSuffix: String, editor: Editor): String? {
        logger.debug("getDescription with refSuffix: ", refSuffix)
        // Both prefixes are stripped because either link kind carries an inspection name;
        // "cve?inspection=X&reference=..." yields X.
        val parameters = parseRefSuffix(
            refSuffix
                .removePrefix("$DEPENDENCY?")
                .removePrefix("$CVE?")
        )
        val inspectionName = parameters[INSPECTION] ?: return null
        return getInspectionDescriptionLinkHandler().getDescription(inspectionName, editor)
    }

    object LinkHandlerUtil {
        /**
         * Parameters follow the order inspection, moduleModelId, pkgCoordinates; (m1, g:a:1, Insp)
         * gives
         * "#package_checker/dependency?inspection=Insp&moduleModelId=m1&pkgCoordinates=g:a:1".
         */
        fun buildLink(moduleModelId: String?, pkgCoordinates: String?, inspectionName: String): String {
            return StringBuilder("$PREFIX/$DEPENDENCY?").apply {
                append("$INSPECTION=$inspectionName&")
                moduleModelId?.let { append("$MODULE_MODEL_ID=$it&") }
                pkgCoordinates?.let { append("$PKG_COORDINATES=$it") }
            }.toString()
        }

        fun buildLink(reference: String, inspectionName: String): String {
            return StringBuilder("$PREFIX/$CVE?").apply {
                append("$INSPECTION=$inspectionName&")
                append("$REFERENCE=${URLEncoder.encode(reference, "UTF-8")}")
            }.toString()
        }
    }

    private fun parseRefSuffix(refSuffix: String): Map<String, String> {
        // Each part maps its text before the first '=' to the text between the first and second
        // '='. A part without '=' gets an empty value, and a repeated name keeps its last value.
        return refSuffix.split('&').associate {
            val tokens = it.split('=')
            val parameterName = tokens.firstOrNull().orEmpty()
            val parameterValue = tokens.drop(1).firstOrNull().orEmpty()
            parameterName to parameterValue
        }
    }
}
