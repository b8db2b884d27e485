/*
 * Enumerates application modes, with Unknown and ErrorGettingAppMode for undetermined or failed
 * detection.
 */
package org.jetbrains.security

enum class ApplicationMode {
    Unknown, User, Internal, EAP, Nightly, IdeHeadlessService, IdeCommandLine, CLI, ErrorGettingAppMode
}
