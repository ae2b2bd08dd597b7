// Stand-in for the host: presentations shown one after another; here it keeps only their text.
package com.intellij.codeInsight.hints.presentation;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class SequencePresentation implements InlayPresentation {
  private final List<InlayPresentation> myPresentations;

  public SequencePresentation(@NotNull List<? extends InlayPresentation> presentations) {
    myPresentations = List.copyOf(presentations);
  }

  @Override
  public String toString() {
    return myPresentations.stream().map(String::valueOf).collect(Collectors.joining());
  }
}
