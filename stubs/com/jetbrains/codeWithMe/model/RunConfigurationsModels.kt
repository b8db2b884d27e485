// Stand-in for the generated protocol model of backend run configurations: the names of those the backend runs now.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rdclient.client.ProtocolModel
import java.util.WeakHashMap

class RunConfigurationsModel { val running: MutableSet<String> = java.util.Collections.synchronizedSet(LinkedHashSet()) }

private val runConfigurations = WeakHashMap<ProtocolModel, RunConfigurationsModel>()
val ProtocolModel.runConfigurationsModel: RunConfigurationsModel get() = synchronized(runConfigurations) { runConfigurations.getOrPut(this) { RunConfigurationsModel() } }
