/*
 * Provides the "jsQualifiedClassName" live-template macro for JavaScript and ActionScript
 * contexts. It inserts the qualified name of the class being edited, found from the element at the
 * caret. The name is first taken from the caret's resolved qualifier. If there is none, it comes
 * from the nearest preceding function declaration or prototype-style assignment.
 */
package com.intellij.lang.javascript.macro;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.lang.javascript.ActionScriptCodeContextType;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptCodeContextType;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.resolve.ContextResolver;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSQualifiedClassNameMacro extends Macro {
  @NonNls
  @Override
  public String getName() {
    return "jsQualifiedClassName";
  }

  @Override
  public String getPresentableName() {
    return JSBundle.message("js.qualified.classname.macro.description");
  }

  @Override
  public Result calculateResult(@NotNull Expression[] params, ExpressionContext context) {
    // A null name makes the whole result null rather than an empty text result.
    String qName = getQualifiedClassName(context);
    return qName != null ? new TextResult(qName) : null;
  }

  @Nullable
  static String getQualifiedClassName(ExpressionContext context) {
    PsiElement elementAtCaret = JSClassNameMacro.findElementAtCaret(context);
    ContextResolver resolver = new ContextResolver(elementAtCaret);
    String text = resolver.getQualifierAsString();

    // The resolver has no qualifier here, so the code falls back to looking at earlier sibling
    // statements.
    if (text == null) {
      // A preceding sibling function wins over any assignment statement, and its name may itself
      // be null.
      JSFunction function = PsiTreeUtil.getPrevSiblingOfType(elementAtCaret, JSFunction.class);
      if (function != null) {
        text = function.getName();
      } else {
        // Reached only when no preceding function sibling exists.
        JSExpressionStatement assignment = PsiTreeUtil.getPrevSiblingOfType(elementAtCaret, JSExpressionStatement.class);
        if (assignment != null) {
          JSExpression expression = assignment.getExpression();
          // Follows left operands while they are still assignments, so the target of the
          // assignment is reached.
          while (expression instanceof JSAssignmentExpression) {
            JSExpression lOperand = ((JSAssignmentExpression)expression).getLOperand();
            expression = lOperand;
          }

          if (expression instanceof JSDefinitionExpression) {
            expression = ((JSDefinitionExpression)expression).getExpression();
          }

          // Drops the last member, then drops a trailing "prototype". For "Foo.prototype.bar =
          // ..." this gives "bar", then "Foo.prototype", then "Foo". For "ns.Foo.baz = 1" it gives
          // "ns.Foo".
          if (expression instanceof JSReferenceExpression) {
            expression = ((JSReferenceExpression)expression).getQualifier();
          }

          if (expression instanceof JSReferenceExpression && "prototype".equals(((JSReferenceExpression)expression).getReferencedName())) {
            expression = ((JSReferenceExpression)expression).getQualifier();
          }

          if (expression instanceof JSReferenceExpression) {
            return expression.getText();
          }

          // The preceding assignment didn't yield a reference qualifier, so no name is produced.
          return null;
        }
      }
    }

    // Holds the resolver's qualifier, the function name, or null when neither sibling kind was
    // found.
    return text;
  }

  @Override
  public boolean isAcceptableInContext(TemplateContextType context) {
    // Limits the macro to JavaScript and ActionScript template contexts.
    return (context instanceof JavaScriptCodeContextType) ||
           (context instanceof ActionScriptCodeContextType);
  }
}
