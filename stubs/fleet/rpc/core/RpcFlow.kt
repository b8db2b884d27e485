// Stand-in for the RPC framework's flow type: a flow sent over RPC.
package fleet.rpc.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class RpcFlow<T>(private val flow: Flow<T>) : Flow<T> by flow {
  companion object {
    fun <T> empty(): RpcFlow<T> = RpcFlow(emptyFlow())
  }
}

fun <T> Flow<T>.toRpc(): RpcFlow<T> = RpcFlow(this)
