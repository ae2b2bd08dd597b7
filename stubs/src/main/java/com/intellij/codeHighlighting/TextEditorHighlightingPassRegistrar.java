// Stand-in for the host: where highlighting pass factories are registered, with the passes they run after.
package com.intellij.codeHighlighting;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class TextEditorHighlightingPassRegistrar {
  private static final TextEditorHighlightingPassRegistrar INSTANCE = new TextEditorHighlightingPassRegistrar();
  private final List<TextEditorHighlightingPassFactory> myFactories = new ArrayList<>();

  public static @NotNull TextEditorHighlightingPassRegistrar getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  /** Registers the factory; returns the id of its passes. */
  public synchronized int registerTextEditorHighlightingPass(@NotNull TextEditorHighlightingPassFactory factory,
                                                             int @org.jetbrains.annotations.Nullable [] runAfterCompletionOf,
                                                             int @org.jetbrains.annotations.Nullable [] runAfterOfStartingOf,
                                                             boolean runIntentionsPassAfter,
                                                             int forcedPassId) {
    myFactories.add(factory);
    return forcedPassId > 0 ? forcedPassId : myFactories.size() + 100;
  }
}
