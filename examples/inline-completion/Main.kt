/**
 * Declares an integer value and then a value whose initializer reads `cou`.
 */
val counter = 1
val x = cou
