// Stand-in for the host: an LSP diagnostic with the quick fixes offered for it.
package com.intellij.platform.lsp.impl.highlighting;

import com.intellij.codeInsight.intention.IntentionAction;
import org.eclipse.lsp4j.Diagnostic;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class DiagnosticAndQuickFixes {
  private final Diagnostic myDiagnostic;
  private final List<IntentionAction> myQuickFixes;

  public DiagnosticAndQuickFixes(@NotNull Diagnostic diagnostic, @NotNull List<IntentionAction> quickFixes) {
    myDiagnostic = diagnostic;
    myQuickFixes = quickFixes;
  }

  public @NotNull Diagnostic getDiagnostic() {
    return myDiagnostic;
  }

  public @NotNull List<IntentionAction> getQuickFixes() {
    return myQuickFixes;
  }
}
