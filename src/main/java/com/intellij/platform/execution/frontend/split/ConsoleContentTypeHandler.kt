/*
 * Maps console content-type highlighter extensions received with a highlighter onto local console
 * output types, and records each match as the highlighter's token type via ConsoleTokenUtil.
 */
package com.intellij.platform.execution.frontend.split

import com.intellij.execution.impl.ConsoleTokenUtil
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.jetbrains.rd.ide.model.ConsoleContentTypeHighlighterExtension
import com.jetbrains.rd.ide.model.HighlighterExtension
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rdclient.daemon.FrontendHighlighterExtensionHandler

class ConsoleContentTypeHandler : FrontendHighlighterExtensionHandler {
  override fun processExtension(
    highlighter: RangeHighlighterEx,
    highlighterModel: HighlighterModel,
    extensions: List<HighlighterExtension>
  ) {
    extensions.filterIsInstance<ConsoleContentTypeHighlighterExtension>().forEach { contentType ->
      val contentTypeName = contentType.contentType
      // The extension carries only a name string, so the local type is found by comparing it with
      // each OUTPUT_TYPES entry's name.
      val consoleContentType = ConsoleViewContentType.OUTPUT_TYPES.firstOrNull {
        it.name == contentTypeName
      }
      // Names with no matching output type are skipped rather than failing the whole list.
      if (consoleContentType == null) return@forEach
      ConsoleTokenUtil.saveTokenType(highlighter, consoleContentType)
    }
  }
}
