// Stand-in for the host platform's Logger: warnings and errors go to standard error.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  val isDebugEnabled: Boolean get() = DEBUG
  val isTraceEnabled: Boolean get() = DEBUG

  fun debug(message: String) { if (DEBUG) print("DEBUG", message, null) }
  fun debug(t: Throwable?) { if (DEBUG) print("DEBUG", "", t) }
  fun debug(message: String, t: Throwable?) { if (DEBUG) print("DEBUG", message, t) }
  fun debug(message: String, vararg details: Any?) { if (DEBUG) print("DEBUG", message + details.joinToString(""), null) }
  fun trace(message: String) = debug(message)
  /**
   * Info messages print only when the host.debug property is set, whereas the platform's logger
   * writes info to its log by default.
   */
  fun info(message: String) { if (DEBUG) print("INFO", message, null) }
  fun info(t: Throwable) { if (DEBUG) print("INFO", "", t) }
  fun info(message: String, t: Throwable?) { if (DEBUG) print("INFO", message, t) }
  fun warn(message: String) = print("WARN", message, null)
  fun warn(t: Throwable) = print("WARN", "", t)
  fun warn(message: String, t: Throwable?) = print("WARN", message, t)
  fun assertTrue(value: Boolean): Boolean = value.also { if (!it) error("Assertion failed") }
  fun error(message: String) = print("ERROR", message, null)
  fun error(t: Throwable) = print("ERROR", "", t)
  fun error(message: String, t: Throwable?) = print("ERROR", message, t)

  private fun print(level: String, message: String, t: Throwable?) {
    System.err.println("[$level] $category: $message" + (t?.let { " ($it)" } ?: ""))
    if (DEBUG) t?.printStackTrace()
  }

  companion object {
    private val DEBUG = System.getProperty("host.debug") != null
    @JvmStatic fun getInstance(cls: Class<*>): Logger = Logger(cls.name)
    @JvmStatic fun getInstance(category: String): Logger = Logger(category)
  }
}

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)
inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
