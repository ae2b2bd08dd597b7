// Stand-in for the host: a hints collector that builds its presentations with the editor's factory.
package com.intellij.codeInsight.hints;

import com.intellij.codeInsight.hints.presentation.PresentationFactory;
import com.intellij.openapi.editor.Editor;

import org.jetbrains.annotations.NotNull;

public abstract class FactoryInlayHintsCollector implements InlayHintsCollector {
  private final PresentationFactory myFactory;

  protected FactoryInlayHintsCollector(@NotNull Editor editor) {
    myFactory = new PresentationFactory(editor);
  }

  public @NotNull PresentationFactory getFactory() {
    return myFactory;
  }
}
