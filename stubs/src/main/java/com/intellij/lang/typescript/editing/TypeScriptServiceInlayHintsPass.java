// Stand-in for the host side of the TypeScript language service: the editor pass that would show the service's inlay hints; with no service process here it collects and applies nothing.
package com.intellij.lang.typescript.editing;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class TypeScriptServiceInlayHintsPass extends TextEditorHighlightingPass {
  public TypeScriptServiceInlayHintsPass(@NotNull Project project, @NotNull Document document, @NotNull Editor editor) {
    super(project, document, false);
  }

  @Override
  public void doCollectInformation(@NotNull ProgressIndicator progress) {
  }

  @Override
  public void doApplyInformationToEditor() {
  }
}
