// Stand-in for the host platform's range highlighter: the data stored on it.
package com.intellij.openapi.editor.ex

class RangeHighlighterEx { val data = HashMap<String, Any>() }
