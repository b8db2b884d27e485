// Host stand-in: the application, projects and modules with their services.
package host

import com.intellij.codeInspection.InspectionManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.Condition
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.messages.MessageBus
import java.awt.GraphicsEnvironment
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** Services and extensions are all made under this one lock, so two threads making each other's dependencies cannot deadlock. */
object Services {
  /** Makes [cls] with the constructor it has: (Project, CoroutineScope), (Project), (Module), (CoroutineScope) or (). */
  fun create(cls: Class<*>, owner: Any?): Any {
    cls.kotlin.objectInstance?.let { return it }
    val scope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Default).also { s -> (owner as? Disposable)?.let { Disposer.register(it, Disposable { s.cancel() }) } } }
    val constructors = cls.declaredConstructors.sortedByDescending { it.parameterCount }
    for (constructor in constructors) {
      val args = constructor.parameterTypes.map { type ->
        when {
          owner != null && type.isInstance(owner) -> owner
          type == CoroutineScope::class.java -> scope
          else -> return@map null
        }
      }
      if (args.any { it == null }) continue
      constructor.isAccessible = true
      return constructor.newInstance(*args.toTypedArray())
    }
    error("cannot create ${cls.name}")
  }
}

/** Services of one owner, made on first use. [builtIn] makes the host's own implementations of abstract services. */
class ServiceContainer(private val owner: Any?, private val builtIn: (Class<*>) -> Any? = { null }) {
  private val instances = ConcurrentHashMap<Class<*>, Any>()

  /** The class plugin.xml registers for a service interface (`serviceInterface`), else [cls] itself. */
  private fun implementation(cls: Class<*>): Class<*> =
    Extensions.registrations.firstOrNull { it.attributes["serviceInterface"] == cls.name }?.let { Class.forName(it.className) } ?: cls

  fun <T : Any> get(cls: Class<T>): T {
    instances[cls]?.let { return cls.cast(it) }
    val made = synchronized(Services) { instances[cls] ?: (builtIn(cls) ?: Services.create(implementation(cls), owner)).also { instances[cls] = it } }
    if (made is Disposable && owner is Disposable && made !== owner) Disposer.register(owner, made)
    return cls.cast(made)
  }
}

class HostApplication : Application {
  private val services = ServiceContainer(null)
  private val pool = Executors.newCachedThreadPool { r -> Thread(r, "pooled").apply { isDaemon = true } }
  override val messageBus = MessageBus()
  override val isHeadlessEnvironment get() = GraphicsEnvironment.isHeadless()
  override val isUnitTestMode = false
  override val isCommandLine = true
  override val isEAP = false
  override val isInternal = false
  override val isDispatchThread get() = SwingUtilities.isEventDispatchThread()

  override fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)
  override fun executeOnPooledThread(action: Runnable): Future<*> = pool.submit {
    try { action.run() } catch (e: Throwable) { System.err.println("[ERROR] pooled task failed: $e") }
  }
  override fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
  /**
   * The expired condition is ignored, so the runnable always runs, unlike IntelliJ, which skips
   * the runnable once that condition is true.
   */
  override fun invokeLater(runnable: Runnable, expired: Condition<*>?) = SwingUtilities.invokeLater(runnable)
  override fun invokeAndWait(runnable: Runnable) = if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)
  /**
   * Runs the action directly on the calling thread without any lock, unlike IntelliJ, where a
   * write action holds the write lock while it runs.
   */
  override fun runWriteAction(action: Runnable) = action.run()
  override fun runReadAction(action: Runnable) = action.run()
  override fun assertIsNonDispatchThread() = check(!isDispatchThread)
  override fun assertIsDispatchThread() = check(isDispatchThread)
}

class HostModule(override val name: String, override val project: Project, override val moduleFile: VirtualFile) : Module {
  private val services = ServiceContainer(this)
  override fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)
  override fun toString() = "Module: '$name'"
}

class HostProject(val root: VirtualFile, moduleRoots: List<VirtualFile>) : Project {
  override val name: String = root.name
  override val basePath: String = root.path
  override var isDisposed = false
    private set
  override val messageBus = MessageBus()
  val moduleList: List<Module> = moduleRoots.map { HostModule(if (it == root) name else it.name, this, it) }

  private val services = ServiceContainer(this) { cls ->
    when (cls) {
      ModuleManager::class.java -> object : ModuleManager() { override val modules = moduleList.toTypedArray() }
      PsiManager::class.java -> HostPsiManager(this)
      InspectionManager::class.java -> object : InspectionManager() { override val project = this@HostProject }
      else -> null
    }
  }

  override fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)
  /**
   * Only sets the flag, unlike IntelliJ, where disposing a project also disposes its services and
   * whatever is registered under it with Disposer.
   */
  override fun dispose() { isDisposed = true }
  override fun toString() = "Project '$name'"
}

class HostPsiManager(override val project: Project) : PsiManager() {
  private val files = ConcurrentHashMap<VirtualFile, PsiFile>()

  override fun findFile(file: VirtualFile): PsiFile? {
    if (file.isDirectory || !file.isValid) return null
    // Each file's PSI is made once and kept until forget, unlike IntelliJ, which gives a file
    // changed on disk new PSI after a refresh.
    return files.getOrPut(file) { pythonPsiFile(project, file) ?: tomlPsiFile(project, file) ?: jsonPsiFile(project, file) ?: goPsiFile(project, file) ?: xmlPsiFile(project, file) ?: gradlePsiFile(project, file) ?: sourcePsiFile(project, file) ?: PlainTextFile(project, file) }
  }

  /** Drops the parsed file, so the next use reads it from disk again. */
  fun forget(file: VirtualFile) = files.remove(file)
}
