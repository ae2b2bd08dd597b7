/*
 * Checks TypeScript call and new expressions against the signature of whatever they resolve to.
 * checkFunction first maps the callee to a function where it can: it follows import aliases, picks
 * a class constructor that matches the arguments, uses a function-typed property, or uses the
 * function returned by a getter. Some callees are checked or reported here; the others go on to
 * the JavaScript checker. Parameter types are specialized with generic arguments inferred from the
 * call before each argument is checked. Every problem is sent through the reporter given to the
 * constructor, using the function-signature inspection's short name.
 */
package com.intellij.lang.typescript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptResolveProcessor;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.inspections.JSCheckFunctionSignaturesInspection;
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
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver;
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
  /**
   * Receives every problem this checker reports.
   */
  private final JSProblemReporter<Annotation> myReporter;

  public TypeScriptFunctionSignatureChecker(JSTypeChecker<Annotation> delegate, JSProblemReporter<Annotation> reporter) {
    super(delegate);
    myReporter = reporter;
  }

  @Override
  protected void registerProblem(final JSCallExpression callExpression,
                                 final String message,
                                 final LocalQuickFix... fixes) {
    final PsiElement place = ValidateTypesUtil.getPlaceForSignatureProblem(callExpression, callExpression.getArgumentList());

    ProblemHighlightType problemHighlightType = ProblemHighlightType.GENERIC_ERROR;
    final JSExpression methodExpression = callExpression.getMethodExpression();
    // A callee reference whose resolution is not strict is reported as a weak warning instead of
    // an error.
    if (methodExpression instanceof JSReferenceExpression &&
        !JSReferenceExpressionResolver.resolveIsStrict((JSReferenceExpression)methodExpression)) {
      problemHighlightType = ProblemHighlightType.WEAK_WARNING;
    }
    myReporter.registerProblem(place, message, problemHighlightType, JSCheckFunctionSignaturesInspection.SHORT_NAME, fixes);
  }

  @Override
  public void checkFunction(@NotNull final JSCallExpression node,
                            @NotNull PsiElement element) {
    // An import alias is replaced by its target. If the target does not resolve, checking stops
    // silently; an import with no internal module reference is passed on unchanged.
    if (element instanceof TypeScriptImportStatement) {
      final TypeScriptEntityName internalModuleReference = ((TypeScriptImportStatement)element).getInternalModuleReference();
      if (internalModuleReference != null) {
        final PsiElement resolve = internalModuleReference.resolve();
        if (resolve == null) return;
        element = resolve;
      }
    }

    // A called class is checked through the constructor that matches the arguments.
    if (element instanceof JSClass) {
      ResolveResult resolveResult = TypeScriptUtil.resolveConstructorMatchingArguments
        ((JSClass)element, node.getMethodExpression());
      final PsiElement resolveResultElement = resolveResult.getElement();

      if (resolveResultElement instanceof JSFunction) element = resolveResultElement;
      else {
        // When no constructor function matches, any argument at all is reported as a wrong count
        // against 0 parameters, so new C(1) is flagged and new C() is not.
        if (node.getArguments().length > 0) {
          myReporter.registerProblem(ValidateTypesUtil.getPlaceForSignatureProblem(node, node.getArgumentList()),
                                     JSBundle.message("javascript.invalid.number.of.parameters", 0),
                                     ProblemHighlightType.GENERIC_ERROR,
                                     JSCheckFunctionSignaturesInspection.SHORT_NAME);
        }
        return;
      }
    }
    else if (element instanceof TypeScriptPropertySignature) {
      final JSTypeDeclaration type = ((TypeScriptPropertySignature)element).getType();
      // A property whose type is not a function declaration is checked here against the argument
      // types; the new-expression flag is passed along.
      if (!(type instanceof JSFunction)) {
        final JSArgumentList argumentList = node.getArgumentList();
        List<JSType> argumentTypes = ValidateTypesUtil.getArgumentTypes(argumentList);
        String problem = TypeScriptResolveProcessor.checkParameterTypes(Ref.create(element), argumentTypes, null,
                                                                        node instanceof JSNewExpression);
        if (problem != null) {
          myReporter.registerProblem(ValidateTypesUtil.getPlaceForSignatureProblem(node, argumentList),
                                     JSBundle.message(problem),
                                     ProblemHighlightType.GENERIC_ERROR,
                                     JSCheckFunctionSignaturesInspection.SHORT_NAME);
        }
        return;
      }
      else {
        // A function-typed property is checked as that function by the base checker.
        element = type;
      }
    } else if (element instanceof TypeScriptFunction && ((TypeScriptFunction)element).isGetProperty()) {
      // For a getter, the function its return type came from is checked instead, when there is
      // one; otherwise the getter itself is checked.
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
    // Resolving first lets aliased function types reach the base function-type check.
    type = JSTypeUtils.resolveType(type);
    if (type instanceof JSFunctionTypeImpl) {
      super.canBeCalledWithArguments(type, node);
    }
    else if (!JSTypeUtils.canBeCalledWithArguments(type, ValidateTypesUtil.getArgumentTypes(node.getArgumentList()), node instanceof JSNewExpression)) {
      // This goes through registerProblem, so its severity also depends on how strictly the callee
      // resolved.
      registerProblem(node, JSBundle.message("javascript.argument.types.mismatch"));
    }
  }

  @Override
  protected void checkCallArgumentType(final JSParameterItem p, final JSExpression expression, JSCallExpression node, PsiElement resolveResult) {
    // The parameter type is specialized with the call's generic arguments before the assignability
    // check.
    JSType type = addGenericTypesFromCall(p.getType(), node, resolveResult);
    // The parameter is passed only when the item is a JSParameter, otherwise null.
    myTypeChecker.checkExpressionIsAssignableToType(expression, type, "javascript.argument.type.mismatch",
                                                    p instanceof JSParameter ? (JSParameter)p:null);
  }

  @Override
  @Nullable
  @Contract("!null, _, _ -> !null")
  protected JSType addGenericTypesFromCall(@Nullable JSType type,
                                           JSCallExpression callExpression,
                                           PsiElement resolveResult) {
    // Types without generic parameters, including null, are returned unchanged, as the contract
    // requires.
    if (!JSTypeUtils.hasGenericParameter(type)) return type;

    // first evaluate generics in the context of the called method expression
    type = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(type, callExpression.getMethodExpression(), null);

    // These are the generic arguments inferred from this call; when there are none, the type from
    // the evaluation step is returned.
    Map<String, JSType> genericArguments = TypeScriptResolveProcessor.addGenericArgumentsFromCall(resolveResult, callExpression, null);
    if (genericArguments == null || genericArguments.isEmpty())  return type;

    // Substitutes the inferred arguments; for example, a parameter typed T[] with T inferred as
    // number becomes number[].
    return JSTypeUtils.applyGenericArguments(type, genericArguments);
  }

  @Override
  protected boolean obtainNextMatchedParams(int[] matchedParams, JSParameterItem[] parameters) {
    // Reports no further parameter match, whatever the input.
    return false;
  }
}
