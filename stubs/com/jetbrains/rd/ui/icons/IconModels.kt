// Stand-in for the protocol's icon models: an icon known by its name.
package com.jetbrains.rd.ui.icons

import com.intellij.icons.PlaceholderIcon
import javax.swing.Icon

class IconModel(val name: String)
fun IconModel.fromModel(): Icon = PlaceholderIcon(name)
