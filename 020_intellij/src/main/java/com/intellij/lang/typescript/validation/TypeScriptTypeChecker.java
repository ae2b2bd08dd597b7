/*
 * Adapts the JavaScript type checker to TypeScript. Each problem is filed under one of two
 * inspection ids, depending on severity and on how strictly the enclosing call's callee resolves.
 * Return statements are checked against the function's declared return type, with special handling
 * for generators, async functions and type predicates. Assignments to variables are checked
 * against a declared type only when one applies.
 */
package com.intellij.lang.typescript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.types.TypeScriptTypePredicateTypeImpl;
import com.intellij.lang.javascript.validation.JSProblemReporter;
import com.intellij.lang.javascript.validation.JSTypeChecker;
import com.intellij.lang.typescript.inspections.TypeScriptValidateJSTypesInspection;
import com.intellij.lang.typescript.inspections.TypeScriptValidateTypesInspection;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public class TypeScriptTypeChecker extends JSTypeChecker<Annotation> {
  private final JSProblemReporter<Annotation> myReporter;

  public TypeScriptTypeChecker(JSProblemReporter<Annotation> reporter) {
    myReporter = reporter;
  }

  /**
   * Only problems on call arguments can lose strictness: place's parent must be an argument list
   * whose call has a reference callee that does not resolve strictly. The highlight type serves
   * only to choose the inspection id; null is passed to the reporter in its place.
   */
  @Override
  public Annotation registerProblem(PsiElement place, String description, @Nullable ProblemHighlightType highlightType, LocalQuickFix... fixes) {
    boolean isStrict = true;

    if (place.getParent() instanceof JSArgumentList) {
      PsiElement reference = place.getParent().getParent();

      if (reference instanceof JSCallExpression) {
        reference = ((JSCallExpression)reference).getMethodExpression();

        if (reference instanceof JSReferenceExpression) {
          if (!TypeScriptUtil.resolveIsStrict((JSReferenceExpression)reference)) {
            isStrict = false;
          }
        }
      }
    }

    // Strict error-level problems go to the TypeScript validate-types inspection. Everything else,
    // including warnings and non-strict callees, goes to the JS-types inspection.
    final String id = isStrict && (highlightType == ProblemHighlightType.GENERIC_ERROR || highlightType == ProblemHighlightType.ERROR) ?
                      getValidateTypesInspectionId() : TypeScriptValidateJSTypesInspection.SHORT_NAME;

    return myReporter.registerProblem(place, description, null, id, fixes);
  }

  @Override
  public void checkTypesInReturnStatement(JSReturnStatement node) {
    final JSExpression returnedExpression = node.getExpression();
    if (returnedExpression == null) return;
    // Generators are skipped because their return values do not directly match the declared return
    // type.
    final JSFunction fun = (JSFunction)PsiTreeUtil.getParentOfType(node, JSFunction.class);
    //can be null, return in global context
    if (fun == null || fun.isGenerator()) return;
    final PsiElement returnType = fun.getReturnTypeElement();
    //async functions without a return type annotation are not checked
    boolean isAsync = ES6PsiUtil.isAsyncContext(fun);
    if (returnType == null && isAsync) return;

    JSType expectedType = fun.getReturnType();
    if (isAsync && expectedType != null) {
      //compare against the type the promise resolves to
      expectedType = JSTypeUtils.getPromiseComponentType(expectedType);
    }

    // A type predicate such as `x is string` is compared as boolean. So `return typeof x ===
    // "string";` is checked against boolean.
    if (expectedType instanceof TypeScriptTypePredicateTypeImpl) {
      expectedType = ((TypeScriptTypePredicateTypeImpl)expectedType).asBoolean();
    }

    checkExpressionIsAssignableToType(returnedExpression, expectedType, "javascript.returned.expression.type.mismatch", fun);
  }

  @Override
  public void checkExpressionIsAssignableToVariable(JSVariable p,
                                                    JSExpression expr,
                                                    PsiFile containingFile,
                                                    @PropertyKey(resourceBundle = "com.intellij.lang.javascript.JavaScriptBundle") String messageKey,
                                                    final boolean allowChangeVariableTypeFix) {
    // The declared type is used when the variable has a type annotation, or when the checked
    // expression is not its own initializer. For `let a = 5` checking `5`, null is passed as the
    // expected type instead.
    JSType declaredType = null;
    if (p.getTypeElement() != null || p.getInitializer() != expr) {
      declaredType = p.getType();
    }

    // The variable is passed as the quick-fix target only when changing its type is allowed.
    checkExpressionIsAssignableToType(expr, declaredType, messageKey, allowChangeVariableTypeFix ? p : null);
  }

  @Override
  protected String getValidateTypesInspectionId() {
    return TypeScriptValidateTypesInspection.SHORT_NAME;
  }
}
