package com.intellij.packageChecker

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon
import org.jetbrains.security.problems.vulnerabilities.Severity

/** A blank 16x16 placeholder for an icon that has no image yet; [toString] gives its name. */
private class BlankIcon(private val name: String) : Icon {
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {}
  override fun toString() = name
}

private val severityIcons = Severity.Type.entries.associateWith { BlankIcon("severity-${it.name.lowercase()}") }
private val transitiveSeverityIcons = Severity.Type.entries.associateWith { BlankIcon("transitive-severity-${it.name.lowercase()}") }

/** The tree icon of a package with a vulnerability of [severity]. */
fun severityTreeIcon(severity: Severity): Icon = severityIcons.getValue(severity.type)

/** The tree icon of a package whose dependencies have a vulnerability of [severity]. */
fun transitiveSeverityTreeIcon(severity: Severity): Icon = transitiveSeverityIcons.getValue(severity.type)
