/*
 * Converts LSP4J inlay hints into the TypeScript service's InlayHintItem response objects. The top
 * conversion copies the kind and padding, then fills either plain text or display parts from the
 * label; each part's optional location becomes a file span, and every position goes through one
 * 0-based to 1-based conversion.
 */
package com.intellij.lang.typescript.lsp

import com.intellij.lang.javascript.service.protocol.LocalFilePath
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.InlayHintItem
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.InlayHintItemDisplayPart
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptResponseCommon
import com.intellij.lang.typescript.kolar.service.normalizeLspUriForIde
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintKind
import org.eclipse.lsp4j.InlayHintLabelPart
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Position

private fun InlayHint.toInlayHintItem(): InlayHintItem {
  return InlayHintItem().apply {
    // Each LSP4J kind maps to the TypeScript protocol kind of the same name.
    kind = when (this@toInlayHintItem.kind) {
      InlayHintKind.Type -> com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.InlayHintKind.Type
      InlayHintKind.Parameter -> com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.InlayHintKind.Parameter
    }
    whitespaceAfter = this@toInlayHintItem.paddingRight
    whitespaceBefore = this@toInlayHintItem.paddingLeft
    position = this@toInlayHintItem.position.toTsLocation()
    // The label is either a plain string, stored as text, or a list of label parts, each converted
    // into a display part.
    this@toInlayHintItem.label
      .processEach(
        ifLeft = {
          text = it
        },
        ifRight = { parts ->
          displayParts = parts!!.map {
            it.toInlayHintItemDisplayPart()
          }.toTypedArray()
        }
      )
  }
}

private fun InlayHintLabelPart.toInlayHintItemDisplayPart(): InlayHintItemDisplayPart {
  return InlayHintItemDisplayPart().apply {
    text = value
    // A part without a location gets no span.
    span = location?.toFileSpan()
  }
}

private fun Location.toFileSpan(): TypeScriptResponseCommon.FileSpan {
  return TypeScriptResponseCommon.FileSpan().apply {
    // The LSP URI is normalized for the IDE before it is wrapped as a local file path.
    file = LocalFilePath.createNotNull(normalizeLspUriForIde(uri))
    start = range.start.toTsLocation()
    end = range.end.toTsLocation()
  }
}

private fun Position.toTsLocation(): TypeScriptResponseCommon.Location {
  return TypeScriptResponseCommon.Location().apply {
    // LSP coordinates are 0-based, TS are 1-based
    line = this@toTsLocation.line + 1
    offset = this@toTsLocation.character + 1
  }
}
