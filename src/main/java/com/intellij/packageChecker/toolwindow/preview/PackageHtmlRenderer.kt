/*
 * Builds HTML strings with kotlinx.html for package status headers and inspection popups, and
 * reads back the custom href prefixes that these strings embed. Status headers branch on the
 * PackageStatus subtype, and only vulnerable and safe packages get HTML. The popup builders count
 * the problems, choose a singular or plural header, then fill a table through shared row helpers:
 * a header row, up to four sorted problem rows, a link row and, for vulnerability popups, a
 * footer. The object holds only constants, so no call order is required.
 */
package com.intellij.packageChecker.toolwindow.preview

import com.intellij.openapi.util.NlsSafe
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageChecker.getReference
import com.intellij.packageChecker.service.Checking
import com.intellij.packageChecker.service.CorrectnessError
import com.intellij.packageChecker.service.Error
import com.intellij.packageChecker.service.Malicious
import com.intellij.packageChecker.service.PackageStatus
import com.intellij.packageChecker.service.Safe
import com.intellij.packageChecker.service.Unchecked
import com.intellij.packageChecker.service.Vulnerable
import com.intellij.util.ui.UIUtil
import kotlinx.html.BODY
import kotlinx.html.HtmlBlockTag
import kotlinx.html.SPAN
import kotlinx.html.TABLE
import kotlinx.html.a
import kotlinx.html.b
import kotlinx.html.body
import kotlinx.html.br
import kotlinx.html.div
import kotlinx.html.html
import kotlinx.html.i
import kotlinx.html.li
import kotlinx.html.p
import kotlinx.html.span
import kotlinx.html.style
import kotlinx.html.table
import kotlinx.html.td
import kotlinx.html.tr
import kotlinx.html.ul
import kotlinx.html.unsafe
import kotlinx.html.stream.createHTML
import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.package_.Package
import org.jetbrains.security.problems.vulnerabilities.Vulnerability

object PackageHtmlRenderer {
    /**
     * Caps the problem rows in every popup; direct and transitive rows share this budget.
     */
    private const val MAX_NUMBER_OF_PROBLEMS_IN_POPUP = 4

    /**
     * An href starting with this prefix carries a version after it; getCallToAction strips the
     * prefix to recover that version.
     */
    const val COPY_VERSION_REF_DESCRIPTION = "#copyCall2action"
    private const val REPORT_FALSE_POSITIVE_DESCRIPTION_PREFIX = "#false-positive|"
    const val COPY_SAFE_VERSION_TEXT = "Copy safe version to clipboard"

    const val FOUR_PROPER_SPACES = "&nbsp;&nbsp;&nbsp;&nbsp;"

    private fun renderVulnerableTitle(vulnerable: Vulnerable): String {
        val vulnerablePackage = vulnerable.vulnerablePackage

        // createHTML() here uses the library's default pretty printing, unlike the popup builders,
        // which pass false.
        return createHTML().html {
            body {
                packageTitle(this, vulnerablePackage.pkg, PackageHtmlRendererVulnerableTitleSuffix)

                // The upgrade text and copy link appear only when both callToAction and newVersion
                // are non-null; otherwise the title is just the package line.
                vulnerablePackage.callToAction?.newVersion?.let {
                    +"Upgrade to ${it.value}"
                    // unsafe keeps the entities as markup; + would escape them into literal text.
                    unsafe { +FOUR_PROPER_SPACES }
                    br()
                    br()
                    // For version 1.2.3 the href is "#copyCall2action1.2.3", which
                    // isCallToActionUrlDescription recognises.
                    a(href = "$COPY_VERSION_REF_DESCRIPTION${it.value}") {
                        +COPY_SAFE_VERSION_TEXT
                    }
                }
            }
        }
    }

    /**
     * Writes "Dependency" and the bold coordinates into one span, then runs the suffix lambda
     * inside that same span, so the suffix shares the span's markup.
     */
    private fun packageTitle(body: BODY, pkg: Package, add: SPAN.() -> Unit = PackageHtmlRendererNoTitleSuffix) =
        body.span {
            +"Dependency"
            b { +" ${pkg.humanReadableCoordinates}" }

            add()
        }

    private fun renderSafeTitle(safe: Safe) = createHTML().html {
        body { packageTitle(this, safe.pkg, PackageHtmlRendererSafeTitleSuffix) }
    }

    /**
     * Adds a right-floated attribution block to whatever container is passed in.
     */
    internal fun checkmarxLogo(container: HtmlBlockTag) = container.div {
        style = "float:right;"
        +"Results powered by"
        a(href = "https://checkmarx.com") { +" Checkmarx" }
        +" ©"
    }

    /**
     * An expression when without else, so the compiler requires a branch for every subtype; only
     * Vulnerable and Safe return HTML, the rest return a plain word.
     */
    fun renderPackageStatusHeader(packageStatus: PackageStatus) = when (packageStatus) {
        is Vulnerable -> renderVulnerableTitle(packageStatus)
        is Safe -> renderSafeTitle(packageStatus)
        is Unchecked -> "Unchecked"
        is Malicious -> "Malicious"
        is Checking -> "Checking"
        is Error, is CorrectnessError -> "Error"
    }

    fun isFalsePositiveUrlDescription(description: String): Boolean =
        description.startsWith(REPORT_FALSE_POSITIVE_DESCRIPTION_PREFIX)

    /**
     * The assert runs only when JVM assertions are enabled; otherwise the 16-character prefix is
     * dropped regardless, so "#false-positive|ABC" gives "ABC".
     */
    fun getCveIdFromDescription(description: String): String {
        assert(description.startsWith(REPORT_FALSE_POSITIVE_DESCRIPTION_PREFIX))
        return description.drop(REPORT_FALSE_POSITIVE_DESCRIPTION_PREFIX.length)
    }

    /**
     * Lists at most the first ten vulnerabilities, in the order given, each as a link to its
     * reference followed by score and trimmed title.
     */
    fun getVulnerabilityList(vulnerabilities: List<Vulnerability>) =
        createHTML(false).ul {
            vulnerabilities.take(10).forEach { vulnerability ->
                li {
                    val ref = getReference(vulnerability)
                    a(href = ref) { +vulnerability.cve }
                    +" ${vulnerability.cvssScore}"
                    +" ${vulnerability.title.trim()} "
                }
            }
        }

    fun isCallToActionUrlDescription(urlDescription: String): Boolean =
        urlDescription.startsWith(COPY_VERSION_REF_DESCRIPTION)

    /**
     * Drops the 16-character prefix without checking it, so call isCallToActionUrlDescription
     * first; "#copyCall2action1.2.3" gives "1.2.3".
     */
    fun getCallToAction(urlDescription: String): String =
        urlDescription.drop(COPY_VERSION_REF_DESCRIPTION.length)

    @NlsSafe
    fun getLocalInspectionPopup(
        direct: VulnerablePackage?,
        transitive: VulnerablePackage?,
        inspectionName: String,
        moduleModelId: String? = null
    ): String {
        // toSet removes entries that are equal within one list, but an entry present in both lists
        // is counted twice in totalSize.
        val directVulnerabilities: Set<Vulnerability> = direct?.vulnerabilities?.toSet() ?: emptySet()
        val transitiveVulnerabilities: Set<Vulnerability> = transitive?.vulnerabilities?.toSet() ?: emptySet()
        val totalSize = directVulnerabilities.size + transitiveVulnerabilities.size
        val header =
            if (totalSize == 1) PackageCheckerBundle.message("inspection.popup.header.single")
            else PackageCheckerBundle.message("inspection.popup.header.multiple", totalSize)
        // Prefers the direct package for the show-all link, falling back to the transitive one;
        // both absent gives null coordinates.
        val pkg = (direct ?: transitive)?.pkg
        return getVulnerabilitiesPopup(header, inspectionName, totalSize, directVulnerabilities,
            transitiveVulnerabilities, pkg, moduleModelId)
    }

    @NlsSafe
    fun getMaliciousInspectionPopup(malicious: Malicious, inspectionName: String, moduleModelId: String? = null): String {
        // Risks are counted as the raw list, and only the first four after sorting are shown.
        val risks = malicious.maliciousPackage.vulnerablePackage.vulnerabilities
        val totalSize = risks.size
        val header =
            if (totalSize == 1) PackageCheckerBundle.message("malicious.inspection.popup.header.single")
            else PackageCheckerBundle.message("malicious.inspection.popup.header.multiple", totalSize)
        return createHTML(false).html {
            body {
                table {
                    style = "border-spacing: 0"
                    generateHeader(this, header)
                    val risksToShow = risks.sortedWith(
                        PackageHtmlRendererMaliciousRisksOrder<Vulnerability>())
                        .take(MAX_NUMBER_OF_PROBLEMS_IN_POPUP)
                    renderVulnerabilityRows(this, inspectionName, risksToShow)
                    // Unlike the vulnerability popups, this table ends with the link row and gets
                    // no footer.
                    generateShowAllLink(this, totalSize, moduleModelId, malicious.pkg.coordinates, inspectionName)
                }
            }
        }
    }

    @NlsSafe
    fun getVulnerableApiPopup(vulnerabilities: List<Vulnerability>,
                              inspectionName: String,
                              pkg: Package?): String {
        val directVulnerabilities: Set<Vulnerability> = vulnerabilities.toSet()
        // The header count uses the list size as given, while the rows come from the set.
        val totalSize = vulnerabilities.size
        val header =
            if (totalSize == 1) PackageCheckerBundle.message("inspection.popup.header.vulnerable.api.usage.single")
            else PackageCheckerBundle.message("inspection.popup.header.vulnerable.api.usage.multiple", totalSize)
        return getVulnerabilitiesPopup(header, inspectionName, totalSize, directVulnerabilities, pkg = pkg)
    }

    /**
     * Direct rows are filled first and transitive rows only use the slots left over. With 3 direct
     * and 5 transitive, 3 direct rows and 1 transitive row appear, and totalSize 8 selects the
     * show-all hint.
     */
    private fun getVulnerabilitiesPopup(header: String,
                                        inspectionName: String,
                                        totalSize: Int,
                                        directVulnerabilities: Set<Vulnerability>,
                                        transitiveVulnerabilities: Set<Vulnerability> = emptySet(),
                                        pkg: Package? = null,
                                        moduleModelId: String? = null): String =
        createHTML(false).html {
            body {
                table {
                    style = "border-spacing: 0"

                    generateHeader(this, header)

                    val directToShow = directVulnerabilities.sortedWith(
                        PackageHtmlRendererDirectVulnerabilitiesOrder<Vulnerability>())
                        .take(MAX_NUMBER_OF_PROBLEMS_IN_POPUP)
                    renderVulnerabilityRows(this, inspectionName, directToShow)
                    // When direct rows already fill all four slots, the transitive sort is skipped
                    // entirely.
                    if (directToShow.size < MAX_NUMBER_OF_PROBLEMS_IN_POPUP) {
                        val transitiveToShow = transitiveVulnerabilities.sortedWith(
                            PackageHtmlRendererTransitiveVulnerabilitiesOrder<Vulnerability>())
                            .take(MAX_NUMBER_OF_PROBLEMS_IN_POPUP - directToShow.size)
                        renderVulnerabilityRows(this, inspectionName, transitiveToShow, true)
                    }

                    generateShowAllLink(this, totalSize, moduleModelId, pkg?.coordinates, inspectionName)
                    generateFooter(this)
                }
            }
        }

    /**
     * Each row has three cells, matching the colSpan of 3 in the header, link and footer rows.
     */
    private fun renderVulnerabilityRows(table: TABLE,
                                        inspectionName: String,
                                        vulnerabilities: List<Vulnerability>,
                                        transitive: Boolean = false) =
        vulnerabilities.forEach { vulnerability ->
            table.tr {
                td {
                    style = "white-space: nowrap"
                    // The CVE link is built from the reference and the inspection name, so the
                    // link handler receives both when it is clicked.
                    a(href = PackageCheckerLinkHandler.LinkHandlerUtil.buildLink(getReference(vulnerability),
                        inspectionName)) {
                        +vulnerability.cve
                    }
                }
                td {
                    +vulnerability.cvssScore.toString()
                }
                td {
                    style = "white-space: nowrap"
                    // Transitive rows get an italic localized prefix before the title so they
                    // stand apart from direct ones.
                    if (transitive) i {
                        +(PackageCheckerBundle.message("inspection.popup.transitive.prefix") + " ")
                    }
                    +vulnerability.title.trim()
                }
            }
        }

    private fun trimToSize(text: String, size: Int = 80): String {
        val lineFeedIndex = text.indexOf("\n")
        return if (lineFeedIndex > -1 && lineFeedIndex <= size)
            text.substring(0, lineFeedIndex)
        else if (text.length > size) text.take(size) + "..."
        else text
    }

    private fun generateHeader(table: TABLE, header: String) =
        table.tr {
            td {
                // Spans all three row columns so the header is not squeezed into the CVE column.
                colSpan = "3"
                style = "white-space: nowrap"
                +header
            }
        }
    private fun generateFooter(table: TABLE) =
        table.tr {
            td {
                colSpan = "3"
                p {
                    // Takes its colour from the current UI theme's label info foreground, read
                    // each time the footer is built.
                    style = "color:" + UIUtil.colorToHex(UIUtil.getLabelInfoForeground()) + "; margin: 0"
                    // The footer text is inserted as raw markup without escaping.
                    unsafe(PackageHtmlRendererFooterText)
                }
            }
        }


    private fun generateShowAllLink(table: TABLE,
                                    totalSize: Int, moduleModelId: String?,
                                    pkgCoordinates: String?,
                                    inspectionName: String) =
        table.tr {
            td {
                colSpan = "3"
                // The link row is always added; a total above four selects the show-all hint and a
                // smaller one selects the details hint, for example 8 versus 3.
                val showAll = if (totalSize > MAX_NUMBER_OF_PROBLEMS_IN_POPUP)
                    PackageCheckerBundle.message("inspection.popup.show.all.hint", totalSize)
                else PackageCheckerBundle.message("inspection.popup.show.details.hint", totalSize)
                a(href = PackageCheckerLinkHandler.LinkHandlerUtil.buildLink(moduleModelId, pkgCoordinates, inspectionName)) { +showAll }
            }
        }
}
