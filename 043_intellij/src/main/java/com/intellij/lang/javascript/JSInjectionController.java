/*
 * Decides whether a string literal host should receive an HTML, JavaScript or CSS injection, using
 * cheap text checks on the literal. Literals of 4096 characters or more are never considered for
 * HTML or CSS. The actual injection is handed to the registered MultiHostInjector extensions that
 * implement JSTargetedInjector.
 */
package com.intellij.lang.javascript;

import com.intellij.javascript.JavaScriptReferenceContributor;
import com.intellij.lang.ASTNode;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class JSInjectionController {
  public static final int MAX_LITERAL_PROCESSING_SIZE = 4096;

  /**
   * True only when the host is the first argument of a call named setInterval or setTimeout. For
   * example, in setTimeout("run()", 10) the "run()" literal qualifies, but the 10 does not.
   */
  static boolean willInjectJs(final PsiElement host) {
    PsiElement hostParent = host.getParent();
    JSReferenceExpression expression = JSUtils.getMethodNameIfInsideCall(hostParent);
    if (expression != null) {
      String methodName = expression.getReferencedName();
      if ("setInterval".equals(methodName) || "setTimeout".equals(methodName)) {
        if (hostParent instanceof JSArgumentList) {
          JSExpression[] args = ((JSArgumentList)hostParent).getArguments();
          if (args.length > 0 && args[0] == host) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * The checks short-circuit in order HTML, JavaScript, CSS, so the CSS text scan runs only when
   * the first two fail.
   */
  public static boolean willInjectSomething(PsiElement host) {
    return willInjectHtml(host) || willInjectJs(host) || willInjectCss(host);
  }

  public static boolean willInjectCss(PsiElement host) {
    ASTNode node = host.getNode();
    if (node == null) return false;
    if (node.getTextLength() >= MAX_LITERAL_PROCESSING_SIZE) {
      return false; // too big
    }

    // The size check runs first so that long literals are never scanned.
    if (JavaScriptReferenceContributor.isLiteralInCssContext(host, false)) {
      return checkValidAndNontrivialCss(node);
    }

    return false;
  }

  /**
   * Rejects text that looks like something other than a real selector: it contains '?', '%' or
   * "[]", has a digit after '=', starts with '>' once the quotes are removed, or is judged simple
   * CSS.
   */
  private static boolean checkValidAndNontrivialCss(ASTNode node) {
    if (node.getText().indexOf('?') >= 0) return false;
    if (node.getText().indexOf('%') >= 0) return false;

    String text = node.getText();

    if (node.getText().indexOf('#') >= 0) {
      int diesIndex = text.indexOf('#');
      // The scan walks each '#' and stops at one that sits right after '='. It also stops when a
      // '#' is at index 0. Either stop leaves diesIndex at 0 or above and rejects the text;
      // running out of '#' gives -1 and lets it pass.
      while (diesIndex > 0) {
        if (!(text.charAt(diesIndex - 1) == '\'' || text.charAt(diesIndex - 1) != '=')) break;
        diesIndex = text.indexOf('#', diesIndex + 1);
      }

      if (diesIndex >= 0) return false;
    }

    if (text.contains("[]")) return false;
    final int eqPos = text.indexOf('=');
    if (eqPos != -1) {
      // Whitespace after '=' is skipped, so "a= 5" is rejected just as "a=5" is.
      int valuePos = eqPos + 1;
      while (valuePos < text.length() && Character.isWhitespace(text.charAt(valuePos))) ++valuePos;
      if (valuePos < text.length() && Character.isDigit(text.charAt(valuePos))) return false;
    }

    String textWithoutQuotes = StringUtil.stripQuotesAroundValue(text);
    if (textWithoutQuotes.startsWith(">")) return false;

    if (JavaScriptReferenceContributor.isSimpleCss(textWithoutQuotes)) {
      return false;
    }
    return true;
  }

  /**
   * ActionScript files get no HTML injection. Literals containing template outer-language children
   * are skipped, because getChildrenOfType returns null only when there are none.
   */
  public static boolean willInjectHtml(PsiElement host) {
    return host.getContainingFile().getLanguage() != JavaScriptSupportLoader.ECMA_SCRIPT_L4 &&
        host.getTextLength() < MAX_LITERAL_PROCESSING_SIZE &&
           host.textContains('<') &&
           PsiTreeUtil.getChildrenOfType(host, OuterLanguageElement.class) == null;
  }

  public static void getLanguagesToInjectStatic(@NotNull final MultiHostRegistrar registrar, @NotNull final PsiElement host) {
    // Only injectors marked JSTargetedInjector are invoked. Other MultiHostInjector extensions for
    // the project are passed over.
    for (MultiHostInjector injector : Extensions.getExtensions(MultiHostInjector.MULTIHOST_INJECTOR_EP_NAME, host.getProject())) {
      if (injector instanceof JSTargetedInjector) {
        injector.getLanguagesToInject(registrar, host);
      }
    }
  }
}
