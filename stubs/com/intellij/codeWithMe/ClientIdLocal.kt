// Stand-in for the host platform's local-client check.
package com.intellij.codeWithMe

fun ClientId.Companion.isLocal(clientId: ClientId?): Boolean = clientId == null || clientId == localId
