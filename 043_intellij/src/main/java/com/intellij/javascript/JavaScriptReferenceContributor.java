package com.intellij.javascript;

import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.NotNull;

/** Rules on the text of JavaScript string literals that say what the string stands for. */
public final class JavaScriptReferenceContributor {
  private JavaScriptReferenceContributor() {
  }

  /**
   * Whether the literal's text (quotes included) is HTML markup handed to jQuery rather than a selector: its content
   * starts with a tag, leading blanks aside.
   */
  public static boolean isRawHtmlJQuery(@NotNull String literalText) {
    return StringUtil.unquoteString(literalText).trim().startsWith("<");
  }

  /** Patterns of the places whose strings stand for something. */
  public static final class Holder {
    private Holder() {
    }

    /** The first argument of an unqualified require(...) call, a string literal: a module name. */
    public static final com.intellij.patterns.ElementPattern<com.intellij.lang.javascript.psi.JSLiteralExpression> REQUIRE_ARG_PLACE =
      com.intellij.patterns.PlatformPatterns.psiElement(com.intellij.lang.javascript.psi.JSLiteralExpression.class)
        .with(new com.intellij.patterns.PatternCondition<com.intellij.lang.javascript.psi.JSLiteralExpression>("requireArgument") {
          @Override
          public boolean accepts(@NotNull com.intellij.lang.javascript.psi.JSLiteralExpression literal, com.intellij.util.ProcessingContext context) {
            if (!literal.isQuotedLiteral() || !(literal.getParent() instanceof com.intellij.lang.javascript.psi.JSArgumentList arguments)) return false;
            com.intellij.lang.javascript.psi.JSExpression[] args = arguments.getArguments();
            if (args.length == 0 || args[0] != literal ||
                !(arguments.getParent() instanceof com.intellij.lang.javascript.psi.JSCallExpression call)) {
              return false;
            }
            return call.getMethodExpression() instanceof com.intellij.lang.javascript.psi.JSReferenceExpression method &&
                   method.getQualifier() == null && "require".equals(method.getReferenceName());
          }
        });
  }
}
