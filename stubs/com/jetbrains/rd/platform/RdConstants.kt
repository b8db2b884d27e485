// Stand-in for the protocol platform's constants.
package com.jetbrains.rd.platform

object RdConstants {
  /** Characters a user name may not hold. */
  @JvmField val notAllowedNameCharactersRegex = Regex("[<>&\"'\\p{Cntrl}]")
}
