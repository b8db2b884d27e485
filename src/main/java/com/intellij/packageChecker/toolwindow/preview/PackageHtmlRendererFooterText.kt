/*
 * Writes the popup's footer as raw HTML.
 */
package com.intellij.packageChecker.toolwindow.preview

import com.intellij.packageChecker.PackageCheckerBundle

import kotlinx.html.Unsafe

internal object PackageHtmlRendererFooterText : (Unsafe) -> Unit {
    override fun invoke(unsafe: Unsafe) {
        with(unsafe) {
            +PackageCheckerBundle.message("inspection.popup.footer")
            +" &copy;"
        }
    }
}
