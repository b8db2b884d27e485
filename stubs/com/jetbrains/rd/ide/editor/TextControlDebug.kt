// Stand-in for the protocol editor helpers: a text-control id as debug text.
package com.jetbrains.rd.ide.editor

import com.jetbrains.rd.ide.model.TextControlId

fun TextControlId.toDebugString() = "TextControlId($name)"
