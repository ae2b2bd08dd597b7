/*
 * Attaches the Action Cable reference provider to quoted JavaScript string literals in files that
 * Rails treats as assets or views. A platform pattern wraps a custom element filter, and the
 * registrar asks the provider for references only on literals that pass it. Those references then
 * feed the Action Cable inspection, the gutter markers and the navigation.
 */
package org.jetbrains.plugins.ruby.rails.codeInsight;

import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.filters.ElementFilter;
import com.intellij.psi.filters.position.FilterPattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.rails.RailsUtil;
import org.jetbrains.plugins.ruby.rails.codeInsight.actionCable.ActionCableReferenceProvider;

public class RailsReferenceContributor extends PsiReferenceContributor {

  private static final PsiElementPattern.Capture<JSLiteralExpression> JS_LITERAL_PATTERN = PlatformPatterns.psiElement(JSLiteralExpression.class)
    .and(new FilterPattern(new ElementFilter() {
      @Override
      public boolean isAcceptable(Object element, @Nullable PsiElement context) {
        if (!(element instanceof JSLiteralExpression)) {
          return false;
        }
        final JSLiteralExpression expression = (JSLiteralExpression)element;
        if (!expression.isQuotedLiteral()) {
          return false;
        }
        // A missing containing file or virtual file makes the literal unacceptable rather than
        // causing a failure.
        final VirtualFile file = expression.getContainingFile() != null ? expression.getContainingFile().getVirtualFile() : null;

        return file != null && RailsUtil.isAssetsOrViewFile(file, expression.getProject());
      }

      @Override
      public boolean isClassAcceptable(Class hintClass) {
        // No class prefilter is applied, so every type check happens in isAcceptable.
        return true;
      }
    }));

  public void registerReferenceProviders(@NotNull final PsiReferenceRegistrar registrar) {
    registrar.registerReferenceProvider(JS_LITERAL_PATTERN, new ActionCableReferenceProvider());
  }
}
