package org.jetbrains.security.problems.vulnerabilities

import org.jetbrains.security.package_.version.SingleVersion

/** What the user should do about a vulnerable package: upgrade to [newVersion]. */
data class CallToAction(val newVersion: SingleVersion?)
