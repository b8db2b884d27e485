// Stand-in for the host platform's external-system dependency graph: per component (source set), the graph of its
// compile dependencies.
package com.intellij.openapi.externalSystem.model.project.dependencies

interface DependencyNode {
  val dependencies: List<DependencyNode>
}

data class ArtifactDependencyNode(val group: String, val module: String, val version: String,
                                  override val dependencies: List<DependencyNode> = emptyList()) : DependencyNode

class DependencyScopeNode(val scope: String, override val dependencies: List<DependencyNode>) : DependencyNode

class ComponentDependencies(val componentName: String, val compileDependenciesGraph: DependencyScopeNode)

class ProjectDependencies(val componentsDependencies: List<ComponentDependencies>)
