/**
 * Prints "hi" to standard output when run as the program's entry point.
 */
fun main() = println("hi")
