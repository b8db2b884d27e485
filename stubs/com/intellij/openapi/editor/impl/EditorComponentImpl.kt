// Stand-in for the host platform's editor component: the Swing component an editor's text is typed in.
package com.intellij.openapi.editor.impl

import javax.swing.JTextArea

open class EditorComponentImpl : JTextArea()
