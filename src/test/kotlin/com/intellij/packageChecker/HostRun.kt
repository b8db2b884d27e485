package com.intellij.packageChecker

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files

/** Runs the launcher with [args] and returns the lines it printed, usage events left out. */
fun runHost(vararg args: String): List<String> = runHostWithUsage(*args).filterNot { it.startsWith("usage:") }

/** Runs the launcher with [args] and returns every line it printed. */
fun runHostWithUsage(vararg args: String): List<String> = printedBy { host.run(args.toList()) }

/** The non-blank lines [action] prints. */
private fun printedBy(action: () -> Unit): List<String> {
  val out = ByteArrayOutputStream()
  val previous = System.out
  System.setOut(PrintStream(out, true))
  try {
    action()
  } finally {
    System.setOut(previous)
  }
  return out.toString().lines().filter { it.isNotBlank() }
}

/** Opens [dir] in this JVM against the advisories file [advisories], so that files can change between commands. */
fun openHost(dir: File, advisories: String): host.Host {
  System.setProperty(com.intellij.packageChecker.model.SERVER_URL_PROPERTY,
                     "http://127.0.0.1:${host.VulnerabilityServer.start(File(advisories).toPath())}")
  return host.Host.open(dir)
}

/** Runs one host command on the open project and returns the lines it printed, usage events left out. */
fun host.Host.runCommand(command: List<String>): List<String> =
  printedBy { execute(command) }.filterNot { it.startsWith("usage:") }

/** A copy of the example folder [name] in a fresh temporary folder. */
fun exampleCopy(name: String): File {
  val target = Files.createTempDirectory("example").toFile()
  File("examples/$name").copyRecursively(File(target, name))
  File("examples/advisories.json").copyTo(File(target, "advisories.json"))
  return target
}
