/*
 * Chooses which language to inject into CoffeeScript literals: HTML into heredocs, HTML or CSS
 * into plain string literals, regular-expression support into regex literals, and the RegExp
 * language into the body of a heregex. The injection itself is handed to CoffeeScriptInjectionUtil
 * or to the JavaScript injector, except for heregexes, which are registered here directly.
 */
package org.bralarex.lang.injection;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.css.CSSLanguage;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.lang.javascript.JSInjectionController;
import com.intellij.lang.javascript.JSLanguageInjector;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;

import java.util.Arrays;
import java.util.List;

import org.bralarex.CoffeeScriptUtil;
import org.bralarex.lang.lexer.CoffeeScriptTokenTypes;
import org.bralarex.lang.psi.impl.CoffeeScriptHeregexImpl;
import org.jetbrains.annotations.NotNull;

public class CoffeeScriptInjector implements MultiHostInjector {
  private static final Language regexpLanguage = Language.findLanguageByID("RegExp");

  @Override
  public void getLanguagesToInject(@NotNull MultiHostRegistrar registrar, @NotNull PsiElement context) {
    if (context instanceof JSLiteralExpression) {
      final ASTNode child = context.getNode().getFirstChildNode();

      // A heredoc only receives HTML; CSS is not tried in this branch.
      if (child != null && child.getElementType() == CoffeeScriptTokenTypes.HEREDOC_START) {
        if (JSInjectionController.willInjectHtml(context)) {
          CoffeeScriptInjectionUtil.injectInDocString(registrar, context, HTMLLanguage.INSTANCE);
        }
      }
      else if (CoffeeScriptUtil.isCoffeeScriptContent(context) && child != null && child.getElementType() == CoffeeScriptTokenTypes.STRING_LITERAL) {
        Language language = null;

        // HTML is checked first, so a string that qualifies for both gets HTML.
        if (JSInjectionController.willInjectHtml(context)) {
          language = HTMLLanguage.INSTANCE;
        }
        else if (JSInjectionController.willInjectCss(context)) {
          language = CSSLanguage.INSTANCE;
        }

        if (language != null) {
          CoffeeScriptInjectionUtil.injectInString(registrar, context, language);
        }
      }
      else if (CoffeeScriptUtil.isCoffeeScriptContent(context) && ((JSLiteralExpression)context).isRegExpLiteral()) {
        JSLanguageInjector.injectRegex(registrar, context);
      }
    }
    else if (context instanceof CoffeeScriptHeregexImpl) {
      final String lit = context.getText();
      // The body lies between the three-character opener and the last triple slash. For ///ab///
      // end is 5 and the range is 3 to 5, while for ////// end is 3 and nothing is injected.
      final int end = lit.lastIndexOf("///");

      if (end > 3) {
        TextRange range = new TextRange(3, end);
        registrar.startInjecting(regexpLanguage)
          .addPlace(null, null, (PsiLanguageInjectionHost)context, range)
          .doneInjecting();
      }
    }
  }

  @NotNull
  @Override
  public List<? extends Class<? extends PsiElement>> elementsToInjectIn() {
    // Only elements of these two types reach getLanguagesToInject.
    return Arrays.asList(JSLiteralExpression.class, CoffeeScriptHeregexImpl.class);
  }
}
