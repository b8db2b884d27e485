// Stand-in for the host platform's one- and two-sided text diff viewers: their editors and the focused side.
package com.intellij.diff.tools.util.side

import com.intellij.openapi.editor.Editor

enum class Side { LEFT, RIGHT;
  val index: Int get() = ordinal
}

class OnesideTextDiffViewer(val editor: Editor)

class TwosideTextDiffViewer(val editors: List<Editor>, var currentSide: Side) {
  val currentEditor: Editor get() = editors[currentSide.index]
}
