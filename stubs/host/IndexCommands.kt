// Host stand-in: the platform's index extension points with the indexes, file types and stub builders the launcher
// plays, and the host commands of the shared-index, Space and notebook settings jobs.
package host

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.lang.Language
import com.intellij.lang.LanguageParserDefinitions
import com.intellij.lang.ParserDefinition
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.util.Disposer
import com.intellij.psi.stubs.BinaryFileStubBuilder
import com.intellij.psi.stubs.BinaryFileStubBuilders
import com.intellij.psi.stubs.StubIndexExtension
import com.intellij.psi.stubs.StubIndexKey
import com.intellij.psi.stubs.StubUpdatingIndex
import com.intellij.psi.tree.IStubFileElementType
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.checkBox
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.ID
import com.intellij.util.indexing.IndexedFile
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Predicate
import java.util.stream.Stream
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.reflect.KMutableProperty0

/** An extension point of the platform: what plugin.xml registers for it, then what the launcher adds. */
class PlatformExtensionPoint<T : Any>(val name: String) {
  val added = CopyOnWriteArrayList<T>()

  @Suppress("UNCHECKED_CAST")
  fun getExtensionList(): List<T> = Extensions.appExtensions(name) as List<T> + added
  fun extensions(): Stream<T> = getExtensionList().stream()
  /**
   * A predicate that throws ends the search with that exception here, whereas the platform's
   * findFirstSafe logs the error and goes on to the next extension.
   */
  fun findFirstSafe(predicate: Predicate<in T>): T? = getExtensionList().firstOrNull { predicate.test(it) }
}

/** The indexes, file types and stub builders of the IDE the launcher plays. */
private object PlatformIndexes {
  private class Index(private val id: String, private val version: Int, private val content: Boolean = true) : FileBasedIndexExtension<Any, Any>() {
    override fun getName(): ID<Any, Any> = ID.create(id)
    override fun getVersion() = version
    override fun dependsOnFileContent() = content
  }

  private class StubIndex(key: String, private val version: Int) : StubIndexExtension<Any, Any> {
    // The IDE's stub index keys exist from its start, so ids in a chunk resolve before anything asks for a key.
    private val key: StubIndexKey<Any, Any> = StubIndexKey.createIndexKey(key)
    override fun getKey() = key
    override fun getVersion() = version
  }

  private class ClassFileType : FileType {
    override fun getName() = "CLASS"
    override fun getDefaultExtension() = "class"
  }

  private class ClassStubBuilder : BinaryFileStubBuilder.CompositeBinaryFileStubBuilder<String> {
    override fun getStubVersion() = 21
    override fun getAllSubBuilders(): Stream<String> = Stream.of("kotlin:5", "java:3")
    override fun getSubBuilderVersion(subBuilder: String?) = subBuilder.orEmpty()
  }

  private fun language(id: String, extension: String, stubVersion: Int) {
    val language = Language(id)
    val fileNodeType = IStubFileElementType<Any>("$id.FILE", language, stubVersion)
    LanguageParserDefinitions.definitions[language] = object : ParserDefinition { override fun getFileNodeType() = fileNodeType }
    FileTypeManager.getInstance().fileTypes += LanguageFileType(language, id, extension)
  }

  init {
    FileBasedIndexExtension.EXTENSION_POINT_NAME.added +=
      listOf(StubUpdatingIndex(null, null), Index("IdIndex", 16), Index("TodoIndex", 12), Index("TrigramIndex", 3), Index("FilenameIndex", 4, false))
    StubIndexExtension.EP_NAME.added += listOf(StubIndex("java.class.shortName", 3), StubIndex("java.method.name", 2))
    language("JAVA", "java", 60)
    language("Properties", "properties", 4)
    language("JavaScript", "js", 120)
    val classType = ClassFileType()
    FileTypeManager.getInstance().fileTypes += classType
    BinaryFileStubBuilders.builders[classType] = ClassStubBuilder()
  }

  fun install() = Unit
}

/** Calls the public method [name] of a plug-in object, which the host does not link against. */
private fun Any.call(name: String, vararg args: Any?): Any? =
  javaClass.methods.first { it.name == name && it.parameterCount == args.size }.invoke(this, *args)

private fun readMetadata(file: File): Any {
  if (!file.isFile) throw CommandFailure("no metadata file $file")
  return try {
    jacksonObjectMapper().readValue(file, Class.forName("com.intellij.indexing.shared.metadata.SharedIndexMetadata"))
  } catch (e: com.fasterxml.jackson.core.JacksonException) {
    throw CommandFailure("metadata file $file: ${e.originalMessage}")
  }
}

/** Prints the IDE's index fingerprint and which of the metadata [args] fits it best. */
private fun Host.sharedIndexes(args: List<String>) {
  PlatformIndexes.install()
  val ide = Class.forName("com.intellij.indexing.shared.platform.api.IdeIndexInfrastructureVersion").getMethod("getIdeVersion").invoke(null)
  println("fingerprint: ${ide.call("getVersion")}")
  val metadata = args.associateBy { readMetadata(File(root, it)) }
  for ((candidate, name) in metadata) println("metadata: $name ${if (ide.call("isSuitableMetadata", candidate) == true) "suitable" else "unsuitable"}")
  println("picked: ${metadata[ide.call("pickBestSuitableMetadata", metadata.keys.toList())] ?: "none"}")
}

/** Opens the stub chunk in the folder args[0] read-only, asks it about the files named next, and closes it. */
private fun Host.stubChunk(args: List<String>) {
  PlatformIndexes.install()
  val dir = File(root, args.firstOrNull() ?: throw CommandFailure("stub-chunk DIR FILE..."))
  val extension = Extensions.appExtensions("com.intellij.sharedIndexExtension").firstOrNull { it.javaClass.simpleName == "StubSharedIndexExtension" }
    ?: throw CommandFailure("no stub shared index extension")
  val version = readMetadata(File(dir, "metadata.json")).call("getIndexInfrastructureVersion")
  extension.call("openResources", dir.toPath(), "--write" !in args, version)
  println("opened: ${args[0]}")
  val index = extension.call("getFileBasedIndexExtension") as StubUpdatingIndex
  println("serializers: ${index.serializationManager?.serializerNames?.joinToString(", ")}")
  val count = File(dir, "stubIndexIds.txt").takeIf { it.isFile }?.readLines()?.count { it.isNotBlank() } ?: 0
  val ids = ByteArrayOutputStream().also { bytes -> DataOutputStream(bytes).use { out -> out.writeInt(count); (1..count).forEach(out::writeInt) } }
  val keys = index.externalizer!!.readKeys(DataInputStream(ids.toByteArray().inputStream()))
  println("stub index ids: ${keys.withIndex().joinToString(", ") { (i, key) -> "${i + 1}=${key ?: "?"}" }}")
  for (path in args.drop(1) - "--write") {
    val type = FileTypeManager.getInstance().fileTypes.firstOrNull { it.getDefaultExtension() == path.substringAfterLast('.') }
      ?: throw CommandFailure("no file type for $path")
    val file = object : IndexedFile { override fun getFileType() = type }
    println("${if (extension.call("acceptsInputFile", file) == true) "accepts" else "refuses"}: $path")
  }
  extension.call("closeResources")
  println("closed: ${args[0]}${if (index.serializationManager?.isDisposed == true) "" else " (still open)"}")
}

/** Builds the shared-indexes settings page from the registered sections available for the project and prints it. */
private fun Host.indexSettings() {
  val disposable = Disposer.newDisposable()
  val sections = Extensions.appExtensions("com.intellij.sharedIndexSuggesterConfigurable").filter { it.call("isAvailableFor", project) == true }
  val page = panel { sections.forEach { it.call("buildSettingsPanel", disposable, project, this) } }
  for (section in sections) {
    println("section: ${section.call("getMode")}")
    (section.call("decisionKeys", project) as List<*>).forEach { println("consent key: $it") }
  }
  if (sections.isEmpty()) println("no shared index settings")
  printPanel(page)
  Disposer.dispose(disposable)
}

/** Prints the shared-index suggestions of every registered suggester. */
private fun Host.indexSuggestions() {
  val suggestions = Extensions.appExtensions("com.intellij.sharedIndexSuggester").flatMap { it.call("suggestRequests", project) as List<*> }
  if (suggestions.isEmpty()) println("no suggestions")
  suggestions.forEach { println("suggestion: $it") }
}

/** Shows the notebook setting "show Python cells in structure" as a checkbox bound to its property; `on`/`off` clicks it to that state. */
private fun Host.notebookSetting(args: List<String>) {
  val settings = ApplicationManager.getApplication().getService(Class.forName("com.intellij.jupyter.core.editor.settings.JupyterSettings"))
  @Suppress("UNCHECKED_CAST")
  val property = Class.forName("com.intellij.jupyter.core.jupyter.settings.ui.ShowPythonCellsInStructureProperty")
    .getDeclaredConstructor(Any::class.java).apply { isAccessible = true }.newInstance(settings) as KMutableProperty0<Boolean>
  val page = panel { row { checkBox("Show Python cells in structure").bindSelected(property) } }
  printPanel(page)
  val wanted = when (args.firstOrNull()) { null -> return; "on" -> true; "off" -> false; else -> throw CommandFailure("notebook-setting [on|off]") }
  val box = (page.getComponent(0) as JPanel).getComponent(0) as JCheckBox
  if (box.isSelected != wanted) box.doClick()
  page.apply()
  printPanel(page)
  println("setting: showPythonCellsInStructure=${settings.call("getShowPythonCellsInStructure")}")
}

private fun printPanel(page: DialogPanel) {
  for (row in page.components.filterIsInstance<JPanel>()) {
    println("row: " + row.components.joinToString(" ") {
      when (it) {
        is JCheckBox -> "[${if (it.isSelected) "x" else " "}] ${it.text}"
        is JLabel -> it.text
        else -> it.javaClass.simpleName
      }
    })
  }
}

fun Host.indexCommand(command: List<String>) {
  val args = command.drop(1)
  when (command.first()) {
    "shared-indexes" -> sharedIndexes(args)
    "stub-chunk" -> stubChunk(args)
    "index-settings" -> indexSettings()
    "index-suggestions" -> indexSuggestions()
    "notebook-setting" -> notebookSetting(args)
  }
}
