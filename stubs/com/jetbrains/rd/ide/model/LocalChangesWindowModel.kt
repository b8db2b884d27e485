// Stand-in for the generated protocol model of the split local-changes window: its title, its tree (nodes by id and
// the root ids) and the frontend's "show diff" call; plain reactive objects, no wire.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import java.awt.Color

data class RdLocalChangesItem(val children: List<Int>, val text: String, val icon: String?, val isHelperNode: Boolean, val backgroundColor: Color?)

class LocalChangesTreeModel {
  val nodes = ViewableMap<Int, RdLocalChangesItem>()
  val roots: IProperty<List<Int>> = Property(emptyList())
}

class LocalChangesWindowModel {
  val title: IProperty<String> = Property("")
  val tree = LocalChangesTreeModel()
  val showDiff = RdCall<Int, Unit>()
}
