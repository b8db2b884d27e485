// Host stand-in: reads the plug-in descriptor and makes the classes it registers.
package host

import com.intellij.codeInspection.InspectionProfileEntry
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object Extensions {
  /** One registered extension: its extension point, class and the other attributes of its tag. */
  data class Registration(val point: String, val className: String, val attributes: Map<String, String>)

  val registrations: List<Registration> by lazy { read() }
  private val perProject = ConcurrentHashMap<Project, ConcurrentHashMap<String, List<Any>>>()
  private val app = ConcurrentHashMap<String, List<Any>>()
  private val shortNames = ConcurrentHashMap<Class<*>, String>()

  private val classAttributes = listOf("implementation", "implementationClass", "serviceImplementation", "instance", "class", "handlerClass")

  private fun read(): List<Registration> {
    val stream = Extensions::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml") ?: return emptyList()
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).documentElement
    val result = mutableListOf<Registration>()
    for (group in root.elements("extensions")) {
      val ns = group.getAttribute("defaultExtensionNs").ifEmpty { "com.intellij" }
      for (ext in group.childElements()) {
        val attributes = ext.attributeMap()
        val cls = classAttributes.firstNotNullOfOrNull { attributes[it] } ?: continue
        // The order attribute is kept among the attributes but never applied, so a point's
        // extensions come in plugin.xml order; the IDE sorts them by order values such as "first",
        // "last", "before ID" and "after ID".
        result += Registration("$ns.${ext.tagName}", cls, attributes)
      }
    }
    for (tag in listOf("projectListeners", "applicationListeners")) for (group in root.elements(tag)) {
      for (listener in group.childElements()) result += Registration(tag, listener.getAttribute("class"), listener.attributeMap())
    }
    return result
  }

  /** The registrations of [point] whose class is in the build; a missing class is reported and skipped, as the IDE does. */
  fun registered(point: String): List<Registration> = registrations.filter { it.point == point && loadable(it) }

  private val missing = ConcurrentHashMap.newKeySet<String>()

  private fun loadable(registration: Registration): Boolean =
    runCatching { Class.forName(registration.className) }.isSuccess ||
    false.also { if (missing.add(registration.className)) System.err.println("[WARN] plugin.xml: no class ${registration.className}") }

  fun projectExtensions(project: Project, point: String): List<Any> =
    perProject.getOrPut(project) { ConcurrentHashMap() }.let { cache ->
      cache[point] ?: synchronized(Services) { cache.getOrPut(point) { registered(point).map { Services.create(Class.forName(it.className), project) } } }
    }

  fun appExtensions(point: String): List<Any> =
    app[point] ?: synchronized(Services) { app.getOrPut(point) { registered(point).map { Services.create(Class.forName(it.className), null) } } }

  /** The project's inspections, local and global, one instance each. */
  fun inspections(project: Project): List<InspectionProfileEntry> =
    listOf("com.intellij.localInspection", "com.intellij.globalInspection").flatMap { point ->
      registered(point).zip(projectExtensions(project, point)) { registration, tool ->
        registration.attributes["shortName"]?.let { shortNames[tool.javaClass] = it }
        tool as InspectionProfileEntry
      }
    }

  fun inspectionShortName(tool: InspectionProfileEntry): String? = shortNames[tool.javaClass]

  private fun Element.elements(tag: String): List<Element> = childElements().filter { it.tagName == tag }
  private fun Element.childElements(): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
  private fun Element.attributeMap(): Map<String, String> =
    (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }
}
