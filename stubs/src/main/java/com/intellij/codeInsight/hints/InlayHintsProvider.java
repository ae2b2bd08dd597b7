// Stand-in for the host: a kind of inlay hints of a language (registered as codeInsight.inlayProvider).
package com.intellij.codeInsight.hints;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InlayHintsProvider<T> {
  @Nullable InlayHintsCollector getCollectorFor(@NotNull PsiFile file, @NotNull Editor editor, @NotNull T settings, @NotNull InlayHintsSink sink);

  @NotNull SettingsKey<T> getKey();

  @NotNull String getName();

  default @Nullable String getDescription() {
    return null;
  }

  default @Nullable String getPreviewText() {
    return null;
  }

  /** The provider's settings as they start; none here unless the provider makes them. */
  default @Nullable T createSettings() {
    return null;
  }

  /** The group the hints are listed under; none here unless the provider names one. */
  default @Nullable InlayGroup getGroup() {
    return null;
  }

  /** The settings form for the settings; none here unless the provider makes one. */
  default @Nullable ImmediateConfigurable createConfigurable(@NotNull T settings) {
    return null;
  }

  /** Whether the provider gives hints in files of this language; every language unless it says otherwise. */
  default boolean isLanguageSupported(@NotNull com.intellij.lang.Language language) {
    return true;
  }

  default void preparePreview(@NotNull Editor editor, @NotNull PsiFile file, @NotNull T settings) {
  }
}
