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

  /** Calls whose first argument is a CSS selector: jQuery's $ and jQuery, and the DOM's selector queries. */
  private static final java.util.Set<String> SELECTOR_CALLS = java.util.Set.of("$", "jQuery", "querySelector", "querySelectorAll", "matches", "closest");
  /** Calls whose first argument names CSS classes: jQuery's class methods. */
  private static final java.util.Set<String> CLASS_NAME_CALLS = java.util.Set.of("addClass", "removeClass", "toggleClass", "hasClass");

  /**
   * Whether the element is a quoted string, the first argument of a call that takes a CSS selector ($('#main .item'),
   * document.querySelector('.item')), or, when class name calls count, of one that takes class names (addClass('item')).
   * HTML markup handed to jQuery is no selector.
   */
  public static boolean isLiteralInCssContext(@NotNull com.intellij.psi.PsiElement element, boolean classNameCalls) {
    if (!(element instanceof com.intellij.lang.javascript.psi.JSLiteralExpression literal) || !literal.isQuotedLiteral() ||
        !(element.getParent() instanceof com.intellij.lang.javascript.psi.JSArgumentList arguments)) {
      return false;
    }
    com.intellij.lang.javascript.psi.JSExpression[] args = arguments.getArguments();
    com.intellij.lang.javascript.psi.JSReferenceExpression method = com.intellij.lang.javascript.psi.util.JSUtils.getMethodNameIfInsideCall(arguments);
    String name = method != null ? method.getReferencedName() : null;
    if (args.length == 0 || args[0] != element || name == null) return false;
    if (SELECTOR_CALLS.contains(name)) return !isRawHtmlJQuery(element.getText());
    return classNameCalls && CLASS_NAME_CALLS.contains(name);
  }

  /** Whether the text is no more than names, '.' and '#' marks, blanks and commas: a selector too simple to treat as CSS code. */
  public static boolean isSimpleCss(@NotNull String text) {
    return skipChars(text, true, true) == text.length();
  }

  /**
   * The index of the first character of the text that is no part of a CSS name (a letter, digit, '-' or '_'), nor, when
   * allowed, a '.' or '#' mark or a delimiter (a blank or a comma); the text's length when there is none.
   */
  public static int skipChars(@NotNull String text, boolean allowDotsOrSharps, boolean allowDelims) {
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      boolean nameChar = Character.isLetterOrDigit(c) || c == '-' || c == '_';
      boolean mark = allowDotsOrSharps && (c == '.' || c == '#');
      boolean delimiter = allowDelims && (Character.isWhitespace(c) || c == ',');
      if (!nameChar && !mark && !delimiter) break;
      i++;
    }
    return i;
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
