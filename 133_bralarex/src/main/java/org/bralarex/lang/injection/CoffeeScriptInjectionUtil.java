/*
 * Feeds a language injection into CoffeeScript string hosts through a MultiHostRegistrar, and
 * guesses whether text looks like SQL. The ranges come either from what a doc string yields or
 * from a string's child tokens with interpolated parts skipped. Both injection methods register
 * all their ranges as one injection and flag the result as assembled from pieces.
 */
package org.bralarex.lang.injection;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.bralarex.CoffeeScriptDocStringUtil;
import org.bralarex.lang.lexer.CoffeeScriptTokenTypes;
import org.jetbrains.annotations.NotNull;

public class CoffeeScriptInjectionUtil {
  public static void injectInDocString(@NotNull MultiHostRegistrar registrar,
                                       @NotNull PsiElement injectionHost,
                                       @NotNull Language language) {
    // These ranges are relative to the host's text, and the host must implement
    // PsiLanguageInjectionHost or the cast below fails.
    final List<TextRange> ranges = CoffeeScriptDocStringUtil.getDocStringValue(injectionHost.getText());
    registrar = registrar.startInjecting(language);

    for (TextRange range : ranges) {
      registrar = registrar.addPlace(null, null, (PsiLanguageInjectionHost)injectionHost, range);
    }

    registrar.doneInjecting();
    InjectedLanguageUtil.putInjectedFileUserData(registrar, InjectedLanguageUtil.FRANKENSTEIN_INJECTION, Boolean.TRUE);
  }

  public static void injectInString(@NotNull MultiHostRegistrar registrar,
                                    @NotNull PsiElement injectionHost,
                                    @NotNull Language language) {
    registrar = registrar.startInjecting(language);

    final ASTNode node = injectionHost.getNode();
    ASTNode child = node.getFirstChildNode();
    boolean inInterpolation = false;

    while (child != null) {
      // The flag is raised before the add check and cleared after it, so both delimiter tokens and
      // everything between them are left out. For children text, start, expr, end, text, only the
      // two text tokens are added.
      if (child.getElementType() == CoffeeScriptTokenTypes.INTERPOLATION_START) {
        inInterpolation = true;
      }

      if (!inInterpolation) {
        // Child offsets are absolute, so subtracting the host's start makes them host-relative: a
        // host at 100 with a 3-character child at 104 gives the range 4 to 7.
        final int start = child.getStartOffset() - injectionHost.getNode().getStartOffset();
        final TextRange range = new TextRange(start, start + child.getTextLength());
        registrar = registrar.addPlace(null, null, (PsiLanguageInjectionHost)injectionHost, range);
      }

      if (child.getElementType() == CoffeeScriptTokenTypes.INTERPOLATION_END) {
        inInterpolation = false;
      }

      child = child.getTreeNext();
    }

    registrar.doneInjecting();
    InjectedLanguageUtil.putInjectedFileUserData(registrar, InjectedLanguageUtil.FRANKENSTEIN_INJECTION, Boolean.TRUE);
  }

  public static boolean willInjectSql(@NotNull PsiElement psiElement) {
    final String text = psiElement.getText().trim().toLowerCase();
    // Because && binds tighter than ||, the outer-language check guards only the update/set case.
    // Any text containing both select and from passes, and matching is by lowercase substring, so
    // words that merely contain these also count.
    return text.contains("select") && text.contains("from") ||
           text.contains("update") && text.contains("set") &&
           PsiTreeUtil.getChildrenOfType(psiElement, OuterLanguageElement.class) == null;
  }
}
