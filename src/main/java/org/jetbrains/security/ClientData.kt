/*
 * Groups a client's identifiers, where jbaUserId may be null, with its application mode stored as
 * an Int.
 */
package org.jetbrains.security

data class ClientData(
    val jbaUserId: String?,
    val anonymousToken: String,
    val applicationMode: Int
)
