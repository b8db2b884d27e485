// Stand-in for the host platform's editor data key.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor

val CommonDataKeys.EDITOR: DataKey<Editor> get() = DataKey.create("editor")
