// Stand-in for the host's Gradle support: a Gradle project of an import, with its build file and sub-projects.
package org.jetbrains.plugins.gradle.model

import java.io.File

class ExternalProject(val id: String, val buildFile: File?, val childProjects: Map<String, ExternalProject>)
