// Stand-in for the Ruby plug-in: builds target presentations from symbols and declarations.
package org.jetbrains.plugins.ruby.model.navigation;

import com.intellij.model.Symbol;
import com.intellij.model.psi.PsiSymbolDeclaration;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.model.presentation.PresentableSymbol;
import org.jetbrains.plugins.ruby.model.presentation.SymbolPresentation;

public final class TargetPresentationUtil {
  private TargetPresentationUtil() {
  }

  public static @NotNull TargetPresentation createTargetPresentation(@NotNull PsiSymbolDeclaration declaration) {
    return createTargetPresentation(declaration.getSymbol(), declaration.getDeclaringElement());
  }

  public static @NotNull TargetPresentation createTargetPresentation(@NotNull Symbol symbol, @NotNull PsiElement element) {
    if (symbol instanceof PresentableSymbol presentable) {
      SymbolPresentation presentation = presentable.getPresentation();
      return TargetPresentation.builder(presentation.presentableText())
        .icon(presentation.icon())
        .locationText(presentation.longDescription())
        .presentation();
    }
    return TargetPresentation.builder(element.getText()).presentation();
  }
}
