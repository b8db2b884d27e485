// Stand-in for the host platform's text attributes: colours and font style.
package com.intellij.openapi.editor.markup

import java.awt.Color

open class TextAttributes(var foregroundColor: Color?, var backgroundColor: Color?, var effectColor: Color?, var effectType: Any?, var fontType: Int)
