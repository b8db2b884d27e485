// Stand-in for the host platform's diff requests and request chains: a chain is a list of named request producers.
package com.intellij.diff.chains

open class DiffRequest(val title: String)

interface DiffRequestProducer {
  val name: String
}

interface DiffRequestChain {
  val requests: List<DiffRequestProducer>
}

class SimpleDiffRequestChain private constructor(override val requests: List<DiffRequestProducer>) : DiffRequestChain {
  constructor(request: DiffRequest) : this(listOf(object : DiffRequestProducer { override val name = request.title }))

  companion object {
    @JvmStatic fun fromProducers(producers: List<DiffRequestProducer>) = SimpleDiffRequestChain(producers)
  }
}
