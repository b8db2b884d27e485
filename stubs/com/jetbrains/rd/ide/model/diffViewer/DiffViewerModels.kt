// Stand-in for the generated protocol models of the split diff viewers: the chain shown (index, viewer) and each
// viewer's state (caret offset, and the side for two-sided viewers); plain reactive objects, no wire.
package com.jetbrains.rd.ide.model.diffViewer

import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.string.IPrintable

data class OneSideState(val offset: Int) : IPrintable
data class TwoSideState(val side: Int, val offset: Int) : IPrintable

class OneSideDiffViewerModel {
  val state: IOptProperty<OneSideState> = OptProperty()
}

class TwoSideDiffViewerModel {
  val state: IOptProperty<TwoSideState> = OptProperty()
}

class DiffRequestChainModel {
  val index: IOptProperty<Int> = OptProperty()
  val viewer: IOptProperty<Any> = OptProperty()
}
