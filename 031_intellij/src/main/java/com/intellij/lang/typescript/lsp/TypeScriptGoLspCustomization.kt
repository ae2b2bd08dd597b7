/*
 * Supplies a language-server customization in which each of the seventeen feature customizers it
 * overrides is set to the matching disabled value. These range from navigation, hover and
 * completion through symbols, call hierarchy and code lens. The class holds no state beyond these
 * read-only properties, which are fixed once at construction, so it needs no particular call order
 * and every instance behaves alike.
 */
package com.intellij.lang.typescript.lsp

import com.intellij.platform.lsp.api.customization.LspCallHierarchyCustomizer
import com.intellij.platform.lsp.api.customization.LspCallHierarchyDisabled
import com.intellij.platform.lsp.api.customization.LspCodeActionsDisabled
import com.intellij.platform.lsp.api.customization.LspCodeLensDisabled
import com.intellij.platform.lsp.api.customization.LspCompletionDisabled
import com.intellij.platform.lsp.api.customization.LspCustomization
import com.intellij.platform.lsp.api.customization.LspDiagnosticsDisabled
import com.intellij.platform.lsp.api.customization.LspDocumentHighlightsCustomizer
import com.intellij.platform.lsp.api.customization.LspDocumentHighlightsDisabled
import com.intellij.platform.lsp.api.customization.LspDocumentSymbolCustomizer
import com.intellij.platform.lsp.api.customization.LspDocumentSymbolDisabled
import com.intellij.platform.lsp.api.customization.LspFoldingRangeDisabled
import com.intellij.platform.lsp.api.customization.LspFormattingDisabled
import com.intellij.platform.lsp.api.customization.LspGoToDefinitionDisabled
import com.intellij.platform.lsp.api.customization.LspGoToTypeDefinitionDisabled
import com.intellij.platform.lsp.api.customization.LspHoverDisabled
import com.intellij.platform.lsp.api.customization.LspInlayHintDisabled
import com.intellij.platform.lsp.api.customization.LspOptimizeImportsDisabled
import com.intellij.platform.lsp.api.customization.LspSelectionRangeCustomizer
import com.intellij.platform.lsp.api.customization.LspSelectionRangeDisabled
import com.intellij.platform.lsp.api.customization.LspSignatureHelpCustomizer
import com.intellij.platform.lsp.api.customization.LspSignatureHelpDisabled
import com.intellij.platform.lsp.api.customization.LspWorkspaceSymbolCustomizer
import com.intellij.platform.lsp.api.customization.LspWorkspaceSymbolDisabled

/**
 * LSP customization that turns off every editor feature of the server.
 */
internal class TypeScriptGoLspCustomization internal constructor() : LspCustomization() {
  /**
   * These overrides narrow the declared property type to the disabled value's own type, so code
   * that refers to this class directly sees that exact type rather than the base class's general
   * customizer type.
   */
  override val goToDefinitionCustomizer: LspGoToDefinitionDisabled = LspGoToDefinitionDisabled
  override val goToTypeDefinitionCustomizer: LspGoToTypeDefinitionDisabled = LspGoToTypeDefinitionDisabled
  override val hoverCustomizer: LspHoverDisabled = LspHoverDisabled
  override val completionCustomizer: LspCompletionDisabled = LspCompletionDisabled
  override val diagnosticsCustomizer: LspDiagnosticsDisabled = LspDiagnosticsDisabled
  override val codeActionsCustomizer: LspCodeActionsDisabled = LspCodeActionsDisabled
  override val formattingCustomizer: LspFormattingDisabled = LspFormattingDisabled
  override val optimizeImportsCustomizer: LspOptimizeImportsDisabled = LspOptimizeImportsDisabled
  override val foldingRangeCustomizer: LspFoldingRangeDisabled = LspFoldingRangeDisabled
  override val inlayHintCustomizer: LspInlayHintDisabled = LspInlayHintDisabled

  /**
   * From here on, the declared type stays the general customizer type while the stored value is
   * still the disabled one. Behaviour matches the group above; only the static type seen by
   * callers differs.
   */
  override val workspaceSymbolCustomizer: LspWorkspaceSymbolCustomizer = LspWorkspaceSymbolDisabled
  override val documentSymbolCustomizer: LspDocumentSymbolCustomizer = LspDocumentSymbolDisabled
  override val documentHighlightsCustomizer: LspDocumentHighlightsCustomizer = LspDocumentHighlightsDisabled
  override val signatureHelpCustomizer: LspSignatureHelpCustomizer = LspSignatureHelpDisabled
  override val callHierarchyCustomizer: LspCallHierarchyCustomizer = LspCallHierarchyDisabled
  override val selectionRangeCustomizer: LspSelectionRangeCustomizer = LspSelectionRangeDisabled

  /**
   * Code lens returns to the narrowed style of the first group, declaring its property with the
   * disabled value's own type.
   */
  override val codeLensCustomizer: LspCodeLensDisabled = LspCodeLensDisabled
}
