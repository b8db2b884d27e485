// Stand-in for the remote-development host's patch engine: nothing to wait for.
package com.jetbrains.rdserver.requests

suspend fun awaitPatchEngine() {}
