/*
 * Adds TypeScript-specific checks to the JavaScript type inspection: declared return types of
 * functions, generator annotations, yield operands, getter and setter type agreement, and call
 * signatures. The public visit methods first filter with isAcceptable; the overrides that the base
 * class also handles then run their own checks before delegating to it. Every problem is reported
 * through a checker obtained from myProvider, and that checker wraps a problem reporter built for
 * the element being checked. The type checker and the signature checker are therefore built for
 * each call rather than kept.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSAnalysisHandlersFactory;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSYieldExpression;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.ControlFlowUtils;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;

public class TypeScriptTypeInspectionVisitor extends JSTypeInspectionVisitor {
  /**
   * Supplies the type checker, the signature checker and the wrapping of problem reporters; it is
   * set once, in the constructor.
   */
  @NotNull
  private final TypeScriptAnnotatorCheckerProvider myProvider;


  public TypeScriptTypeInspectionVisitor(@NotNull final ProblemsHolder holder, @NotNull final TypeScriptAnnotatorCheckerProvider provider) {
    super(holder);
    myProvider = provider;
  }

  /**
   * Reports problems with a function's declared return type. An annotated plain function whose
   * body can finish without returning gets a "return required" problem. A generator's annotation
   * must accept IterableIterator of its component type. An unannotated generator with a body is
   * flagged when its inferred element type is a non-strict any or undefined. A constructor inside
   * a class may not declare a return type.
   */
  private void validateFunctionReturnTypeElement(final JSFunction function) {
    final PsiElement typeElement = function.getReturnTypeElement();
    final JSType returnType = function.getReturnType();
    final boolean isGenerator = function.isGenerator();

    // The return-required check applies only to an annotated function that is not async, not a
    // generator, and whose declared type is neither void nor any.
    if (typeElement != null && !ES6PsiUtil.isAsyncContext(function) && !isGenerator && !(returnType instanceof JSVoidType) && !(returnType instanceof JSAnyType)) {
      final JSSourceElement[] body = function.getBody();
      // Only the first body element is inspected; if it is not a statement, nothing is reported.
      if (body.length > 0 &&
          !ControlFlowUtils.elementContainsReturn(body[0]) &&
          body[0] instanceof JSStatement &&
          ControlFlowUtils.statementMayCompleteNormally((JSStatement)body[0])) {
        getTypeChecker(typeElement).registerProblem(typeElement, JSBundle.message("javascript.validation.message.return.statement.required"), TypeScriptUtil.getProblemHighlightTypeForType(returnType));
        // Returning here skips the constructor check below, so at most one problem is reported for
        // this case.
        return;
      }
    }
    if (isGenerator && returnType != null) {
      if (typeElement != null) {
        final JSType componentType = JSTypeUtils.getIterableComponentType(returnType);
        // A null component type means the annotation is not an iterable type at all.
        if (componentType == null) {
          getTypeChecker(typeElement).registerProblem(typeElement,
                                                      JSBundle
                                                        .message("typescript.validation.generators.incorrect.type.annotation", returnType
                                                          .getTypeText(JSType.TypeTextFormat.PRESENTABLE)), TypeScriptUtil.getProblemHighlightTypeForType(returnType));
        }
        else {
          // Builds IterableIterator of the component type at the annotation; for example, a
          // component type of number gives IterableIterator<number>, which the declared type must
          // accept.
          final JSType iterableRawType = JSNamedType.createExplicitlyDeclaredType("IterableIterator", typeElement);
          final JSGenericTypeImpl iterableIteratorGeneric = new JSGenericTypeImpl(iterableRawType.getSource(), iterableRawType, componentType);

          if (!returnType.isDirectlyAssignableType(iterableIteratorGeneric, null)) {
            getTypeChecker(typeElement).registerProblem(typeElement, JSBundle
              .message("typescript.validation.generators.incorrect.type.annotation.iterable", iterableIteratorGeneric
                .getTypeText(JSType.TypeTextFormat.PRESENTABLE), returnType
                .getTypeText(JSType.TypeTextFormat.PRESENTABLE)), TypeScriptUtil.getProblemHighlightTypeForType(returnType));
          }
        }
      }
      else {
        final boolean noBody = function.getBody().length == 0;
        // A generator without a body has no yields to check.
        if (noBody) return;

        // Takes the first type argument of the inferred generic return type; for any non-generic
        // return type this is null, so no problem follows.
        final JSType elementType = returnType instanceof JSGenericTypeImpl ? ContainerUtil.getFirstItem(((JSGenericTypeImpl)returnType).getArguments()) : null;

        final PsiElement identifier = getIdentifierElement(function);
        // The instanceof tests also rule out null before getSource is called; a strict any or
        // undefined is not reported.
        if ((elementType instanceof JSAnyType || elementType instanceof JSUndefinedType) && !elementType.getSource().isStrict()) {
          // The problem is placed on the name found by getIdentifierElement, so it never lacks a
          // target.
          getTypeChecker(identifier).registerProblem(identifier, JSBundle.message("typescript.validation.generators.no.yield"),
                                                     ProblemHighlightType.GENERIC_ERROR);
        }
      }
    }
    // Runs whether or not any generator problem was reported above.
    if (typeElement != null && function.isConstructor() && function.getParent() instanceof JSClass) {
      getTypeChecker(typeElement).registerProblem(typeElement, JSBundle.message("js.constructor.cant.have.return.type"), null);
    }
  }

  /**
   * Picks where to show a problem: the name of the element a function expression is assigned to,
   * otherwise the function's own name, then a computed property name, and finally the whole
   * function, so the result is never null.
   */
  @NotNull
  private static PsiElement getIdentifierElement(JSFunction function) {
    PsiElement identifier = null;
    if (function instanceof JSFunctionExpression) {
      final JSQualifiedNamedElement assignedTo = ((JSFunctionExpression)function).getElementAssignedTo();

      if (assignedTo != null) {
        identifier = assignedTo.getNameIdentifier();
      }
    }
    else {
      identifier = function.getNameIdentifier();
    }

    if (identifier == null && function instanceof JSComputedPropertyNameOwner) {
      identifier = ((JSComputedPropertyNameOwner)function).getComputedPropertyName();
    }

    if (identifier == null) {
      identifier = function;
    }

    return identifier;
  }

  @Override
  protected void validateSetter(@NotNull final JSFunction setter, @NotNull final JSFunction getter, JSParameterListElement param, JSType setterType, JSType retType) {
    // Normalises the getter's return type before comparing it. A missing type on either side, or a
    // getter returning null or undefined, skips the check, and the superclass only ever sees the
    // normalised type.
    retType = JSCompositeTypeImpl.optimizeTypeIfComposite(JSTypeUtils.getValuableType(retType));
    if (retType == null || setterType == null || retType instanceof JSNullType || retType instanceof JSUndefinedType) {
      return;
    }
    super.validateSetter(setter, getter, param, setterType, retType);
  }

  @Override
  public void visitJSFunctionExpression(@NotNull final JSFunctionExpression node) {
    if (!isAcceptable(node)) return;
    // Return-type checks run before the superclass visits the expression.
    validateFunctionReturnTypeElement(node);
    super.visitJSFunctionExpression(node);
  }

  @Override
  protected void checkFunctionDeclaration(@NotNull final JSFunction function) {
    // Function declarations get the same return-type validation as expressions before the base
    // checks.
    validateFunctionReturnTypeElement(function);
    super.checkFunctionDeclaration(function);
  }

  /**
   * Checks a yield operand against the enclosing function's declared return type. For a delegating
   * yield the operand must be assignable to Iterable<any>, and its component type is what is
   * compared. For a plain yield, the operand's own type is compared.
   */
  @Override
  public void visitJSYieldExpression(final JSYieldExpression expression) {
    if (!isAcceptable(expression)) return;

    final JSExpression subExpression = expression.getExpression();

    // A bare yield has no operand to check.
    if (subExpression == null) return;

    // Finds the nearest enclosing file, module, function or decorator; only a function continues
    // past the later check.
    final PsiNamedElement containerParent =
      (PsiNamedElement)PsiTreeUtil
        .getParentOfType(expression, JSFile.class, TypeScriptModule.class, JSFunction.class,
                         ES6Decorator.class);
    final JSTypeEvaluationResult typeResult = JSTypeEvaluator.getExpressionType(subExpression);

    final JSType expressionComponentType;
    if (expression.isIterable()) {
      final JSType expressionType = typeResult == null ? null : typeResult.getType();

      // An operand whose type could not be evaluated is also reported as not iterable, and
      // checking stops.
      if (expressionType == null || !validateYieldIterableType(expressionType, expression)) {
        getTypeChecker(expression).registerProblem(subExpression,
                                                   JSBundle
                                                     .message("typescript.validation.generators.yield.not.iterable"), TypeScriptUtil.getProblemHighlightTypeForType(expressionType));
        return;
      }
      expressionComponentType = JSTypeUtils.getIterableComponentType(expressionType);
    }
    else {
      expressionComponentType = typeResult == null ? null : typeResult.getType();
    }

    if (!(containerParent instanceof JSFunction)) return;
    final JSFunction function = (JSFunction)containerParent;

    // Only functions with an explicit return annotation are compared.
    if (function.getReturnTypeElement() == null) return;

    final JSType returnType = function.getReturnType();
    if (returnType == null) return;
    final JSType componentType = JSTypeUtils.getIterableComponentType(returnType);

    // A missing type on either side counts as compatible. If the annotation's component type is
    // string and the operand's type is number, the yield is reported when string does not accept
    // number.
    if (componentType == null || expressionComponentType == null ||
        componentType.isDirectlyAssignableType(expressionComponentType, null)) {
      // do nothing
    } else {
      getTypeChecker(subExpression).registerProblem(subExpression, JSBundle
        .message("typescript.validation.generators.yield.not.assignable.to.return", expressionComponentType
                   .getTypeText(JSType.TypeTextFormat.PRESENTABLE), componentType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)),
                                                    TypeScriptUtil.getProblemHighlightTypeForType(expressionComponentType));
    }
  }

  /**
   * Tests whether the type is assignable to Iterable<any>, built at the yield expression with a
   * strict any argument.
   */
  private static boolean validateYieldIterableType(final JSType jsType, final JSYieldExpression expression) {
    final JSType iterableType = JSNamedType.createExplicitlyDeclaredType("Iterable", expression);
    final JSType type = new JSGenericTypeImpl(iterableType.getSource(), iterableType, JSAnyType.get(expression, true));
    return type.isDirectlyAssignableType(jsType, null);
  }


  /**
   * Checks a call's arguments against its target after the callable check passes. A reference
   * callee is checked only when it resolves. A super callee is checked only where classes are
   * allowed and its reference resolves. An inline function expression is checked against itself,
   * and any other callee is skipped.
   */
  @Override
  public void visitJSCallExpression(JSCallExpression node){
    if(!isAcceptable(node)) return;

    if (!checkIsCallable(node)) {
      return;
    }

    final JSExpression methodExpression = node.getMethodExpression();
    if (methodExpression instanceof JSReferenceExpression) {
      final PsiElement resolve = ((JSReferenceExpression)methodExpression).resolve();
      if (resolve != null) {
        getFunctionSignatureChecker(node).checkFunction(node, resolve);
      }
    }
    else if (methodExpression instanceof JSSuperExpression && JSClassUtils.canHaveClasses(node)) {
      final PsiReference psiReference = methodExpression.getReference();
      final PsiElement element = psiReference != null ? psiReference.resolve() : null;
      if (element != null) {
        getFunctionSignatureChecker(node).checkFunction(node, element);
      }
    }
    else if (methodExpression instanceof JSFunctionExpression) {
      getFunctionSignatureChecker(node).checkFunction(node, methodExpression);
    }
  }

  @NotNull
  private JSProblemReporter<Void> getProblemReporter(@NotNull PsiElement context) {
    // Gets the dialect's reporter for the context element, writing into myHolder, and lets the
    // provider wrap it for type-check reporting.
    final JSProblemReporter<Void> baseReporter = JSAnalysisHandlersFactory.forElement(context).getProblemReporter(myHolder);
    final JSProblemReporter typeCheckProblemReporter = myProvider.getTypeCheckProblemReporter(baseReporter);
    return typeCheckProblemReporter;
  }

  @Override
  protected JSTypeChecker getTypeChecker(@NotNull PsiElement context) {
    return myProvider.getTypeChecker(getProblemReporter(context));
  }

  @Override
  @NotNull
  protected JSFunctionSignatureChecker getFunctionSignatureChecker(@NotNull PsiElement context) {
    JSFunctionSignatureChecker signatureChecker = myProvider.getSignatureChecker(getProblemReporter(context));
    return signatureChecker;
  }
}
