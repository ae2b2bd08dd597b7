/*
 * Checks TypeScript call expressions against the signature of whatever the callee resolves to,
 * adjusting the base JavaScript checker for TypeScript constructs. checkFunction first swaps the
 * resolved element for the function that actually describes the call. That can be an aliased
 * module, a class constructor that matches the arguments, a property's function type, or the
 * function a getter returns. Argument types are then checked with generic parameters substituted
 * from the call. Problems go through the shared type checker, with weaker severity when the callee
 * reference does not resolve strictly.
 */
package com.intellij.lang.typescript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptResolveProcessor;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.validation.JSFunctionSignatureChecker;
import com.intellij.lang.javascript.validation.JSProblemReporter;
import com.intellij.lang.javascript.validation.JSTypeChecker;
import com.intellij.lang.javascript.validation.ValidateTypesUtil;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptFunctionSignatureChecker extends JSFunctionSignatureChecker {

  public TypeScriptFunctionSignatureChecker(JSTypeChecker<Annotation> typeChecker, JSProblemReporter<Annotation> reporter) {
    super(typeChecker);
  }

  /**
   * Points at the place chosen by ValidateTypesUtil for the argument list and reports there. The
   * default severity is GENERIC_ERROR, lowered to WEAK_WARNING only when the callee is a reference
   * whose resolve is not strict.
   */
  @Override
  protected void registerProblem(JSCallExpression callExpression, String descriptionTemplate, final LocalQuickFix... quickFixes) {
    final PsiElement place = ValidateTypesUtil.getPlaceForSignatureProblem(callExpression, callExpression.getArgumentList());

    ProblemHighlightType highlightType = ProblemHighlightType.GENERIC_ERROR;
    final JSExpression methodExpression = callExpression.getMethodExpression();
    if (methodExpression instanceof JSReferenceExpression) {
      if (!TypeScriptUtil.resolveIsStrict((JSReferenceExpression)methodExpression)) {
        highlightType = ProblemHighlightType.WEAK_WARNING;
      }
    }

    myTypeChecker.registerProblem(place, descriptionTemplate, highlightType, quickFixes);
  }

  /**
   * Replaces the resolved element step by step and then hands it to the base check. Paths that
   * report on their own, or that cannot resolve, return early without reaching the base.
   */
  @Override
  public void checkFunction(@NotNull JSCallExpression node, @NotNull PsiElement element) {
    // An import alias is followed to its target. If the alias names an internal module that does
    // not resolve, nothing is reported. If there is no internal module reference, the import
    // statement itself goes on to the base check.
    if (element instanceof TypeScriptImportStatement) {
      final TypeScriptEntityName internalModuleReference = ((TypeScriptImportStatement)element).getInternalModuleReference();
      if (internalModuleReference != null) {
        final PsiElement resolved = internalModuleReference.resolve();
        if (resolved != null) {
          element = resolved;
        }
        else {
          return;
        }
      }
    }

    if (element instanceof JSClass) {
      final ResolveResult resolveResult = TypeScriptUtil.resolveConstructorMatchingArguments(((JSClass)element),
                                                                                             node.getMethodExpression());
      final PsiElement resolveResultElement = resolveResult.getElement();

      // With no matching constructor, the call is only wrong if it passes arguments. For example,
      // `new C(1)` on a class whose lookup yields no JSFunction reports an expected parameter
      // count of 0, while `new C()` reports nothing.
      if (!(resolveResultElement instanceof JSFunction)) {
        if (node.getArguments().length > 0) {
          registerProblem(node, JSBundle.message("javascript.invalid.number.of.parameters", 0));
        }
        return;
      }
      element = resolveResultElement;
    }
    else if (element instanceof TypeScriptPropertySignature) {
      final JSTypeDeclaration type = ((TypeScriptPropertySignature)element).getType();

      // A property whose declared type is not itself a function is checked by
      // TypeScriptResolveProcessor. The `new` flag tells it whether a construct or call signature
      // applies; a null result means the arguments fit.
      if (!(type instanceof JSFunction)) {
        final JSArgumentList argumentList = node.getArgumentList();
        final List<JSType> argumentTypes = JSTypeUtils.getArgumentTypes(argumentList);
        final String problem = TypeScriptResolveProcessor.checkParameterTypes(Ref.create(element), argumentTypes, null, node instanceof JSNewExpression);
        if (problem != null) {
          registerProblem(node, JSBundle.message(problem));
        }
        return;
      }
      element = type;
    }
    else if (element instanceof TypeScriptFunction && ((TypeScriptFunction)element).isGetProperty()) {
      final JSType type = ((TypeScriptFunction)element).getReturnType();

      if (type != null) {
        final PsiElement returnElement = type.getSource().getSourceElement();

        if (returnElement instanceof JSFunction) {
          element = returnElement;
        }
      }
    }

    super.checkFunction(node, element);
  }

  @Override
  protected void canBeCalledWithArguments(JSType type, JSCallExpression node) {
    // Plain function types use the base rule. Any other callable type is tested with JSTypeUtils
    // against the argument types, again telling it whether this is a `new` call.
    type = JSTypeUtils.getValuableType(type);
    if (type instanceof JSFunctionTypeImpl) {
      super.canBeCalledWithArguments(type, node);
    }
    else if (!JSTypeUtils.canBeCalledWithArguments(type,JSTypeUtils.getArgumentTypes(node.getArgumentList()),node instanceof JSNewExpression)) {
      registerProblem(node, JSBundle.message("javascript.argument.types.mismatch"));
    }
  }

  @Override
  protected void checkCallArgumentType(JSParameterItem p, JSExpression expr, JSCallExpression node, PsiElement resolveResult) {
    Ref<String> errorKey = Ref.create();

    // The generic evaluator reports errors through a callback; only the last error key it sends is
    // kept.
    final JSType type = addGenericTypesFromCall(p.getType(), node, resolveResult, new JSGenericTypesEvaluator.GenericErrorReporter() {
      @Override
      public void error(String errorKey_) {
        errorKey.set(errorKey_);
      }
    });
    // A generic error is reported on the argument only when substitution still produced a type.
    // The assignability check below runs in every case.
    if (errorKey.get() != null) {
      if (type != null) {
        myTypeChecker.registerProblem(expr, JSBundle.message(errorKey.get()), ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(expr));
      }
    }

    myTypeChecker.checkExpressionIsAssignableToType(
        expr,
        type,
        "javascript.argument.type.mismatch",
        p instanceof JSParameter ? (JSParameter)p : null
     );
  }

  @Nullable
  @Contract("!null, _, _, _ -> !null")
  @Override
  protected JSType addGenericTypesFromCall(
      @Nullable JSType type,
      JSCallExpression callExpression,
      PsiElement resolveResult,
      final JSGenericTypesEvaluator.GenericErrorReporter reporter
  ) {
    // Types without generic parameters are returned unchanged. Otherwise generics are first
    // evaluated against the callee, and then type arguments inferred from this call are applied on
    // top, if there are any.
    if (JSTypeUtils.hasGenericParameter(type)) {
      type = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(type, callExpression.getMethodExpression(), resolveResult, reporter);
      final Map<String, JSType> additionalSubstitutions = TypeScriptResolveProcessor.addGenericArgumentsFromCall(
        resolveResult,
        callExpression,
        null
      );

      if (additionalSubstitutions != null && !additionalSubstitutions.isEmpty()) {
        return JSTypeUtils.applyGenericArguments(type, additionalSubstitutions, true, reporter);
      }
    }
    return type;
  }

  /**
   * Returns false for every input and leaves matchedParams untouched.
   */
  @Override
  protected boolean obtainNextMatchedParams(int[] matchedParams, JSParameterItem[] parameters) {
    return false;
  }
}
