package com.intellij.packageChecker

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files

/** Runs the launcher with [args] and returns the lines it printed, usage events left out. */
fun runHost(vararg args: String): List<String> = runHostWithUsage(*args).filterNot { it.startsWith("usage:") }

/** Runs the launcher with [args] and returns every line it printed. */
fun runHostWithUsage(vararg args: String): List<String> {
  val out = ByteArrayOutputStream()
  val previous = System.out
  System.setOut(PrintStream(out, true))
  try {
    host.run(args.toList())
  } finally {
    System.setOut(previous)
  }
  return out.toString().lines().filter { it.isNotBlank() }
}

/** A copy of the example folder [name] in a fresh temporary folder. */
fun exampleCopy(name: String): File {
  val target = Files.createTempDirectory("example").toFile()
  File("examples/$name").copyRecursively(File(target, name))
  File("examples/advisories.json").copyTo(File(target, "advisories.json"))
  return target
}
