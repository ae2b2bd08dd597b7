package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Text pieces of a string concatenation as they stand inside a template string. */
public final class JSStringConcatenationToES6TemplateHelper {
  private JSStringConcatenationToES6TemplateHelper() {
  }

  /**
   * A quoted literal loses its quotes and the escapes of quotes, which a template string does not need, and gets a
   * backslash before a backquote and before "${"; other escapes stay. Any other element gives its text.
   * For example 'it\'s `x` ${y}' gives it's \`x\` \${y}.
   */
  public static @NotNull String unquoteUnescapeEscape(@Nullable PsiElement element) {
    if (element == null) return "";
    String text = element.getText();
    if (!(element instanceof JSLiteralExpression) || !((JSLiteralExpression)element).isQuotedLiteral() || text.length() < 2) {
      return text;
    }
    String body = text.substring(1, text.length() - 1);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < body.length(); i++) {
      char c = body.charAt(i);
      if (c == '\\' && i + 1 < body.length()) {
        char next = body.charAt(++i);
        if (next != '\'' && next != '"') sb.append(c);
        sb.append(next);
      }
      else if (c == '`') {
        sb.append("\\`");
      }
      else if (c == '$' && i + 1 < body.length() && body.charAt(i + 1) == '{') {
        sb.append("\\$");
      }
      else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
