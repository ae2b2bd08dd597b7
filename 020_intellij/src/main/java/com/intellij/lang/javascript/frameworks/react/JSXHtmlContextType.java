/*
 * Defines the live-template context for HTML-like positions inside JSX code, registered under the
 * JavaScript code context.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.template.HtmlTextContextType;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptCodeContextType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSXHtmlContextType extends TemplateContextType {
  public JSXHtmlContextType() {
    super("JSX_HTML", JSBundle.message("jsx.html.context.type"), JavaScriptCodeContextType.class);
  }

  @Override
  public boolean isInContext(@NotNull PsiFile file, int offset) {
    // Template lookup always applies the stricter completion rule, which requires an unqualified
    // reference.
    return isInContext(file.findElementAt(offset), true); 
  }

  /**
   * The element's dialect must be JSX. An HTML text position is then accepted; otherwise the
   * parent must be a reference expression, and when completion is true it must have no qualifier,
   * so the foo in foo.div is rejected for completion but accepted otherwise.
   */
  public static boolean isInContext(@Nullable PsiElement element, boolean completion) {
    DialectOptionHolder options = DialectDetector.dialectOfElement(element);
    if (options == null || !options.isJSX) {
      return false;
    }
    if (HtmlTextContextType.isInContext(element)) {
      return true;
    }
    PsiElement parent = element.getParent();
    //for regular templates the reference must be unqualified
    return parent instanceof JSReferenceExpression && (!completion || ((JSReferenceExpression)parent).getQualifier() == null);
  }
}
