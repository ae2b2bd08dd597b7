package com.intellij.lang.ruby.rbs.ruby.codeInsight.hints.types;

import com.intellij.codeInsight.hints.FactoryInlayHintsCollector;
import com.intellij.codeInsight.hints.presentation.InlayPresentation;
import com.intellij.model.Symbol;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.model.navigation.NavigatableSymbol;
import org.jetbrains.plugins.ruby.model.navigation.NavigationTargetPopup;

/**
 * Builds the presentations of the RBS type hints: plain text, and text that navigates to the RBS
 * symbol it came from.
 */
abstract class RbsInlayHintsCollector extends FactoryInlayHintsCollector {
  private final @NotNull Project myProject;
  private final @NotNull Editor myEditor;

  RbsInlayHintsCollector(@NotNull Project project, @NotNull Editor editor) {
    super(editor);
    myProject = project;
    myEditor = editor;
  }

  /** One hint made of the given parts, drawn on a rounded background. */
  protected @NotNull InlayPresentation hint(@NotNull InlayPresentation @NotNull ... parts) {
    return getFactory().roundWithBackground(getFactory().seq(parts));
  }

  protected @NotNull InlayPresentation text(@NotNull String text) {
    return getFactory().smallText(text);
  }

  /** The text navigates to the symbol's declarations when clicked; a symbol that cannot navigate gives plain text. */
  protected @NotNull InlayPresentation link(@NotNull String text, @NotNull Symbol symbol) {
    if (!(symbol instanceof NavigatableSymbol navigatableSymbol)) {
      return text(text);
    }
    return getFactory().referenceOnHover(text(text), (event, translated) ->
      NavigationTargetPopup.builder(navigatableSymbol.getNavigationTargets(myProject)).navigateOrShowInBestPositionFor(myEditor));
  }
}
