/*
 * Template context that is active in JSX-dialect code when the position is in HTML text or on a
 * reference-like token. The instance check looks up the element at a file offset and passes it to
 * the static check with regularTemplate set to true. Other callers can pass false to accept a
 * wider set of token positions.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.template.HtmlTextContextType;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptCodeContextType;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSXHtmlContextType extends TemplateContextType {
  public JSXHtmlContextType() {
    super("JSX_HTML", JSBundle.message("jsx.html.context.type"), JavaScriptCodeContextType.class);
  }

  @Override
  public boolean isInContext(@NotNull PsiFile file, int offset) {
    return isInContext(file.findElementAt(offset), true);
  }
  
  public static boolean isInContext(@Nullable PsiElement context, boolean regularTemplate) {
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(context);
    // A null dialect holder or a non-JSX dialect always yields false, whatever the position is.
    if (holder != null && holder.isJSX) {
      if (HtmlTextContextType.isInContext(context)) return true;
      PsiElement parent = context.getParent();
      // With regularTemplate false, the check also accepts qualified references, the closing
      // bracket of an indexed access such as a[0], and literal tokens that are not string
      // literals.
      if (!regularTemplate) {
        IElementType elementType = context.getNode().getElementType();
        return parent instanceof JSReferenceExpression ||
               parent instanceof JSIndexedPropertyAccessExpression && elementType == JSTokenTypes.RBRACKET ||
               parent instanceof JSLiteralExpression && !JSTokenTypes.STRING_LITERALS.contains(elementType);
      }
      // Regular templates match only an unqualified reference. In a.b, the token b fails because
      // its reference has the qualifier a.
      return parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getQualifier() == null;
    }
    return false;
  }
}
