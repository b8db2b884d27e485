// Stand-in for the protocol's listener of model extensions created in a project session.
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.util.lifetime.Lifetime

interface SolutionExtListener<T> { fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: T) }
