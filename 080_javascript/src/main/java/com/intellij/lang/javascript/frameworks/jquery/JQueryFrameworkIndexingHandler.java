/*
 * Adds to the JavaScript symbol index the members that jQuery code creates at runtime and that no
 * declaration shows. processCallExpression handles three call shapes. A qualified widget(...) call
 * gets a namespace with its object literal's members. A jQuery.each(...) over a split string, an
 * array or an object adds jQuery.<name> entries. A jQuery or $ extend call passes its reference
 * arguments on as extend pairs. processVariable acts only inside jQuery.Deferred, where it turns
 * the tuples and lists variables into implicit functions. All results go through the shared
 * JSSymbolVisitor.
 */
package com.intellij.lang.javascript.frameworks.jquery;

import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSNamespace;
import com.intellij.lang.javascript.index.JSSymbolVisitor;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.text.StringTokenizer;

public class JQueryFrameworkIndexingHandler extends FrameworkIndexingHandler {
  public void processCallExpression(final JSCallExpression callExpression, final JSSymbolVisitor visitor) {

    // The referenced name and its qualifier choose one of the three branches below; an unqualified
    // call matches none of them.
    final JSReferenceExpression referenceExpression = (JSReferenceExpression)callExpression.getMethodExpression();
    String calledMethodName = referenceExpression.getReferencedName();
    final JSExpression qualifier = referenceExpression.getQualifier_2();
    if ("widget".equals(calledMethodName) && qualifier != null) {
      JSExpression[] jsExpressions = callExpression.getArguments();

      // The namespace comes from the first argument, so that argument must be a literal, and a
      // members argument must follow it.
      if (jsExpressions.length > 1 && jsExpressions[0] instanceof JSLiteralExpression) {
        final JSNamespace ns;

        ns = visitor.findNsForExpr(jsExpressions[0]);
        // The widget name becomes an implicit variable of the parent namespace, so the widget is a
        // symbol even if no members get indexed.
        visitor.processImplicitVariable(ns.getParent(), ns.getName(), callExpression);

        // Members come from the last argument: the second of two, or the third of three with the
        // middle one skipped. Other counts, or a last argument that is not an object literal, add
        // no members.
        if (jsExpressions.length == 2 && jsExpressions[1] instanceof JSObjectLiteralExpression) {
          visitor.visitWithNamespace(ns, jsExpressions[1], true);
        } else if (jsExpressions.length == 3 && jsExpressions[2] instanceof JSObjectLiteralExpression) {
          visitor.visitWithNamespace(ns, jsExpressions[2], true);
        }
      }
    }
    else if ("each".equals(calledMethodName) && qualifier != null && "jQuery".equals(qualifier.getText())) {
      JSExpression[] jsExpressions = callExpression.getArguments();

      // The callback must be the second of exactly two arguments; the shape of the first argument
      // picks how names are collected.
      if (jsExpressions.length == 2 && jsExpressions[1] instanceof JSFunctionExpression) {
        if (jsExpressions[0] instanceof JSCallExpression) {
          final JSExpression methodExpr = ((JSCallExpression)jsExpressions[0]).getMethodExpression();

          if (methodExpr instanceof JSReferenceExpression) {
            final JSReferenceExpression expr = ((JSReferenceExpression)methodExpr);
            // Handles a collection written as "a b".split(" "): the receiver of split, taken out
            // of any parentheses, is scanned for string literals.
            if ("split".equals(expr.getReferencedName())) {
              JSExpression qualifier1 = expr.getQualifier_2();
              if (qualifier1 instanceof JSParenthesizedExpression) qualifier1 = ((JSParenthesizedExpression)qualifier1).getInnerExpression();
              if (qualifier1 != null) {
                qualifier1.accept(new JSRecursiveElementVisitor() {
                  public void visitJSLiteralExpression(JSLiteralExpression node) {
                    // Quotes are stripped and the text is split on commas and spaces, so "show
                    // hide, toggle" adds jQuery.show, jQuery.hide and jQuery.toggle; empty tokens
                    // are skipped.
                    final StringTokenizer tokenizer = new StringTokenizer(
                        StringUtil.stripQuotesAroundValue(node.getText()),
                        ", "
                    );

                    while (tokenizer.hasMoreElements()) {
                      String s = tokenizer.nextElement().trim();
                      if (s.length() > 0) {
                        visitor.doAddNSFromQName(node, "jQuery." + s, true);
                      }
                    }
                  }
                });
              }
            }
          }
        } else if (jsExpressions[0] instanceof JSArrayLiteralExpression) {
          JSArrayLiteralExpression arr = (JSArrayLiteralExpression)jsExpressions[0];

          // For "Width" the code adds jQuery.innerWidth, then renames the entry to outerWidth,
          // which passes the lower-case check and is added too. Other capitalized names are
          // dropped.
          for (JSExpression e : arr.getExpressions()) {
            if (e instanceof JSLiteralExpression) {
              String s = StringUtil.stripQuotesAroundValue(e.getText());
              if (s.length() > 0 && StringUtil.isJavaIdentifier(s)) {
                if ("Width".equals(s) || "Height".equals(s)) {
                  visitor.doAddNSFromQName(callExpression, "jQuery.inner" + s, true);
                  s = "outer" + s;
                }
                if (Character.isLowerCase(s.charAt(0))) visitor.doAddNSFromQName(callExpression, "jQuery." + s, true);
              }
            }
          }
        }
        else if (jsExpressions[0] instanceof JSObjectLiteralExpression) {
          JSObjectLiteralExpression obj = (JSObjectLiteralExpression)jsExpressions[0];

          // Only Height and Width keys count, and their values are ignored. Height adds
          // jQuery.height, jQuery.outerHeight and jQuery.innerHeight.
          for (JSProperty property : obj.getProperties()) {
            String propertyName = property.getName();
            if ("Height".equals(propertyName) || "Width".equals(propertyName)) {
              visitor.doAddNSFromQName(callExpression, "jQuery." + StringUtil.decapitalize(propertyName), true);
              visitor.doAddNSFromQName(callExpression, "jQuery.outer" + propertyName, true);
              visitor.doAddNSFromQName(callExpression, "jQuery.inner" + propertyName, true);
            }
          }
        }
      }
    }

    else if ("extend".equals(calledMethodName) && qualifier instanceof JSReferenceExpression && (
      "jQuery".equals(qualifier.getText()) || "$".equals(qualifier.getText())
    )) {
      JSExpression[] arguments = callExpression.getArguments();
      // A leading boolean literal moves the target to index 1, so extend(true, a, b) pairs a with
      // b only.
      int targetObjectIndex = (arguments.length > 0) && (arguments[0] instanceof JSLiteralExpression) && ((JSLiteralExpression)arguments[0]).isBooleanLiteral() ? 1:0;

      // Each later argument is paired with the target. A pair is skipped when either side is not a
      // plain reference. With one argument the loop does not run.
      for(int i = targetObjectIndex + 1; i < arguments.length; ++i) {
        if (arguments[targetObjectIndex] instanceof JSReferenceExpression && arguments[i] instanceof JSReferenceExpression) {
          visitor.processExtendCall((JSReferenceExpression)arguments[targetObjectIndex], (JSReferenceExpression)arguments[i]);
        }
      }
    }
  }

  /**
   * Acts only while the visitor's namespace is Deferred under a parent named jQuery; anywhere else
   * it does nothing.
   */
  public void processVariable(final JSVariable variable, final JSSymbolVisitor visitor) {
    JSNamespace namespace = visitor.getNamespace();
    JSExpression initializer = variable.getInitializer();

    if ("Deferred".equals(namespace.getName()) && "jQuery".equals(namespace.getParent().getName())) {
      if ("tuples".equals(variable.getName()) && initializer instanceof JSArrayLiteralExpression) {
        for (JSExpression expression : ((JSArrayLiteralExpression)initializer).getExpressions()) {
          if (expression instanceof JSArrayLiteralExpression) {
            JSExpression[] expressions = ((JSArrayLiteralExpression)expression).getExpressions();

            if (expressions.length >= 2) {
              // The first two quoted elements each become a function, and the first also gets a
              // With variant, so ["resolve", "done", ...] adds resolve, resolveWith and done.
              // Literals that are not quoted are skipped.
              for(int i = 0; i < 2; ++i) {
                if (expressions[i] instanceof JSLiteralExpression) {
                  String text = expressions[i].getText();

                  if (StringUtil.isQuotedString(text)) {
                    String propertyName = StringUtil.stripQuotesAroundValue(text);

                    visitor.processImplicitFunction(propertyName, expressions[i]);
                    if (i == 0) {
                      visitor.processImplicitFunction(propertyName + "With", expressions[i]);
                    }
                  }
                }
              }
            }

            // A quoted fourth element names a state that becomes a predicate, so "resolved" gives
            // isResolved.
            if (expressions.length >= 4 && expressions[3] instanceof JSLiteralExpression) {
              String text = expressions[3].getText();

              if (StringUtil.isQuotedString(text)) {
                visitor.processImplicitFunction("is" + StringUtil.capitalize(StringUtil.stripQuotesAroundValue(text)), expressions[3]);
              }
            }
          }
        }
      } else if ("lists".equals(variable.getName()) && initializer instanceof JSObjectLiteralExpression) {
        // Each key of lists yields a function and its With variant, both anchored at the property.
        for (JSProperty property : ((JSObjectLiteralExpression)initializer).getProperties()) {
          visitor.processImplicitFunction(property.getName(), property);
          visitor.processImplicitFunction(property.getName() + "With", property);
        }
      }
    }
  }
}
