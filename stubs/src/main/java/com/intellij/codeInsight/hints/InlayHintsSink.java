// Stand-in for the host: receives the hints a collector places in the editor.
package com.intellij.codeInsight.hints;

import com.intellij.codeInsight.hints.presentation.InlayPresentation;

import org.jetbrains.annotations.NotNull;

public interface InlayHintsSink {
  void addInlineElement(int offset, boolean relatesToPrecedingText, @NotNull InlayPresentation presentation, boolean placeAtTheEndOfLine);
}
