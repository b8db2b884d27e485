// Stand-in for the host platform's completion lookups: the active lookup of an editor and its events.
package com.intellij.codeInsight.lookup

import com.intellij.openapi.editor.Editor
import java.util.WeakHashMap

data class LookupElement(val lookupString: String)

class Lookup(val editor: Editor) {
  var currentItem: LookupElement? = null
}

data class LookupEvent(val lookup: Lookup, val item: LookupElement?, val completionChar: Char, val isCanceledExplicitly: Boolean) {
  constructor(lookup: Lookup, canceledExplicitly: Boolean) : this(lookup, null, '\u0000', canceledExplicitly)
  constructor(lookup: Lookup, item: LookupElement?, completionChar: Char) : this(lookup, item, completionChar, false)
}

object LookupManager {
  private val lookups = WeakHashMap<Editor, Lookup>()
  @JvmStatic @Synchronized fun getActiveLookup(editor: Editor): Lookup? = lookups[editor]
  /**
   * Lookups are never hidden here; in the platform a closed lookup stops being active.
   */
  @JvmStatic @Synchronized fun show(editor: Editor): Lookup = Lookup(editor).also { lookups[editor] = it }
}
