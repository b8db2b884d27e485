// Stand-in for the protocol framework's signal that may fire from any thread.
package com.jetbrains.rd.util.reactive

interface IAsyncSignal<T> : ISignal<T>
class AsyncSignal<T> : Signal<T>(), IAsyncSignal<T>
