// Stand-in for the protocol UI's binder of a backend view model to a Swing view.
package com.jetbrains.rd.ui.bindable

import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

interface ViewBinder<T> { fun bind(viewModel: T, lifetime: Lifetime): JComponent }
