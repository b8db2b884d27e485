// Stand-in for the protocol framework's remote call: one end sets the handler, the other end starts the call.
package com.jetbrains.rd.framework

class RdCall<TReq, TRes> {
  private var handler: ((TReq) -> TRes)? = null
  fun set(handler: (TReq) -> TRes) { this.handler = handler }
  fun sync(request: TReq): TRes = (handler ?: error("no handler set")).invoke(request)
  suspend fun startSuspending(request: TReq): TRes = sync(request)
}
