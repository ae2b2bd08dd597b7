/*
 * Type checker for TypeScript that sorts each problem into one of two inspections and adjusts
 * return and variable checks to TypeScript rules. registerProblem treats an argument to a call
 * whose callee does not resolve strictly as non-strict, and sends it, like every non-error
 * problem, to the JS types inspection. Strict errors go to the TypeScript validate types
 * inspection. Return checks skip generators, unwrap the promise type in async functions, and turn
 * type predicates into boolean.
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
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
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
  /**
   * Receives every problem; the caller's highlight type is used only to pick the inspection and is
   * passed on as null.
   */
  private final JSProblemReporter<Annotation> myReporter;

  public TypeScriptTypeChecker(JSProblemReporter<Annotation> reporter) {
    myReporter = reporter;
  }

  @Override
  public Annotation registerProblem(final PsiElement place, final String message, @Nullable final ProblemHighlightType highlightType, final LocalQuickFix... fixes) {
    boolean isStrict = true;

    // Only an expression sitting directly in a call's argument list can lower strictness; every
    // other place stays strict.
    if (place.getParent() instanceof JSArgumentList) {
      PsiElement reference = place.getParent().getParent();
      if (reference instanceof JSCallExpression) {
        reference = ((JSCallExpression)reference).getMethodExpression();
        if (reference instanceof JSReferenceExpression) {
          if (!TypeScriptUtil.resolveIsStrict((JSReferenceExpression) reference)) isStrict = false;
        }
      }
    }
// Example: an ERROR highlight on a strictly resolved call argument goes to the TypeScript validate
// types inspection, while a warning, or any problem on a non-strict call, goes to the JS types
// inspection.
final String inspectionId = isStrict &&
                            (highlightType == ProblemHighlightType.GENERIC_ERROR || highlightType == ProblemHighlightType.ERROR) ?
                            getValidateTypesInspectionId() : TypeScriptValidateJSTypesInspection.SHORT_NAME;
    return myReporter.registerProblem(place, message, null, inspectionId, fixes);
  }

  @Override
  public void checkTypesInReturnStatement(final JSReturnStatement node) {
    final JSExpression expression = node.getExpression();

    if (expression == null) {
      return;
    }
    // The check uses the nearest enclosing function; a return outside any function, or inside a
    // generator, is not checked.
    final JSFunction fun = PsiTreeUtil.getParentOfType(node, JSFunction.class);

    if (fun != null && !fun.isGenerator()) {
      PsiElement returnTypeElement = fun.getReturnTypeElement();
      boolean isAsync = ES6PsiUtil.isAsyncContext(fun);
      // An async function without a return annotation has nothing to check against.
      if (returnTypeElement == null && isAsync) {
        return;
      }
      JSType type = fun.getReturnType();
      // An async return passes if it fits the whole promise type; otherwise it is compared with
      // the component type. Example: async f(): Promise<number> returning 1 fails the first test,
      // so type becomes number and 1 passes.
      if (isAsync && type != null) {
        if (isExpressionAssignableToPromiseType(expression, type)) return;

        type = JSTypeUtils.getPromiseComponentType(type);
      }
      // A predicate return type such as "x is Foo" is checked as boolean, since the function
      // returns a boolean value.
      if (type instanceof TypeScriptTypePredicateTypeImpl) {
        type = ((TypeScriptTypePredicateTypeImpl)type).asBoolean();
      }
      checkExpressionIsAssignableToType(expression, type, "javascript.returned.expression.type.mismatch", fun);
    }
  }

  public boolean isExpressionAssignableToPromiseType(JSExpression expression, JSType type) {
    // When canSkipTypeChecking allows it, the expression counts as assignable without computing
    // its type.
    if (canSkipTypeChecking(expression, type)) return true;

    final JSType expressionJSType = getExpressionType(expression);

    return JSResolveUtil.isAssignableJSType(type, expressionJSType);
  }

  @Override
  public void checkExpressionIsAssignableToVariable(final JSVariable variable,
                                                    final JSExpression expr, final PsiFile containingFile,
                                                    final @PropertyKey(resourceBundle = "com.intellij.lang.javascript.JavaScriptBundle")
                                                             String problemKey, boolean allowChangeVariableTypeFix) {
    JSType type = null;
    if (variable.getTypeElement() == null && variable.getInitializer() == expr) {
      // untyped variable initialized by this expression: no declared type to check against
    } else {
      type = variable.getType();
    }
    // The change-variable-type quick fix is offered only when allowed, by passing the variable or
    // null; a null type here comes from the untyped-initializer case above.
    checkExpressionIsAssignableToType(expr, type, problemKey, allowChangeVariableTypeFix ? variable : null);
  }

  @Override
  protected String getValidateTypesInspectionId() {
    return TypeScriptValidateTypesInspection.SHORT_NAME;
  }
}
