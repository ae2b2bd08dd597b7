/*
 * Reports type problems in JavaScript-family code that is neither TypeScript nor Flow. Problems
 * include calling non-callable values, instantiating abstract classes, initializer and assignment
 * mismatches, numeric coercions, setter/getter type disagreement, and yield types that don't fit a
 * generator's declared return type. Each visit method first calls isAcceptable, then passes the
 * node to a JSTypeChecker or JSFunctionSignatureChecker from JSAnalysisHandlersFactory for that
 * element. Those checkers report through the shared ProblemsHolder. The dialect of the holder's
 * file is computed once in the constructor and reused for every element of that file.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSAnalysisHandlersFactory;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.inspections.JSIncompatibleTypesComparisonInspection;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSYieldExpression;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericParameterType;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeInspectionVisitor extends JSElementVisitor {
  protected final @NotNull ProblemsHolder myHolder;
  /**
   * Set only when the holder's file is a JSFile; when null, dialectOfElement detects the dialect
   * separately for each element.
   */
  @Nullable protected final DialectOptionHolder myFileDialect;

  public JSTypeInspectionVisitor(@NotNull ProblemsHolder holder) {
    myHolder = holder;
    final PsiFile file = myHolder.getFile();
    myFileDialect = file instanceof JSFile ? DialectDetector.dialectOfElement(file) : null;
  }

  /**
   * Never returns null: a cached file dialect wins, then per-element detection, and
   * DialectOptionHolder.OTHER is used when detection yields nothing.
   */
  protected @NotNull DialectOptionHolder dialectOfElement(@NotNull PsiElement element) {
    if (myFileDialect != null) return myFileDialect;

    DialectOptionHolder holder = DialectDetector.dialectOfElement(element);
    return holder != null ? holder : DialectOptionHolder.OTHER;
  }

  /**
   * Every visit method calls this first, so TypeScript and Flow code is skipped entirely unless a
   * subclass overrides it.
   */
  protected boolean isAcceptable(@NotNull PsiElement element) {
    final DialectOptionHolder dialect = dialectOfElement(element);
    return (!dialect.isTypeScript && !dialect.isFlow);
  }

  @Override
  public void visitElement(PsiElement element) {
    if (!isAcceptable(element)) return;
    IElementType elementType = element.getNode().getElementType();
    // Function declarations are reached through their name identifier token rather than a
    // dedicated visit method; other identifiers and other named elements fall through without a
    // check.
    if (JSKeywordSets.IDENTIFIER_NAMES.contains(elementType)) {
      JSNamedElement parent = JSPsiImplUtils.findElementFromNameIdentifier(element);
      if (parent instanceof JSFunction) {
        // The variable is reused to hold the function's own element type, so that function
        // expressions are excluded here; visitJSFunctionExpression checks those.
        elementType = parent.getNode().getElementType();
        if (JSElementTypes.FUNCTION_DECLARATIONS.contains(elementType)) {
          checkFunctionDeclaration((JSFunction)parent);
        }
      }
    }
  }

  @Override
  public void visitJSCallExpression(final JSCallExpression node) {
    if (!isAcceptable(node)) return;
    checkIsCallable(node);
  }

  /**
   * Checks that the method expression of a call expression can be called
   * @return true if method expression is callable object
   */
  protected boolean checkIsCallable(final @NotNull JSCallExpression node) {
    final JSExpression methodExpression = node.getMethodExpression();
    // A super(...) call is accepted without resolving anything.
    if (methodExpression instanceof JSSuperExpression) return true;
    // Only reference expressions are resolved; any other callee gets an empty array, so every
    // check below that needs exactly one resolved element fails for it.
    ResolveResult[] resolvedMethods =
      methodExpression instanceof JSReferenceExpression
      ? ((JSReferenceExpression)methodExpression).multiResolve(false)
      : ResolveResult.EMPTY_ARRAY;

    // In ActionScript the resolve results go to the signature checker instead, and a true result
    // ends the check as callable.
    if (skipForActionScript(node, methodExpression, resolvedMethods)) return true;

    JSType expressionType;
    PsiElement element;
    boolean containsCallableType = false;
    boolean promiseCallable = false;

    expressionType = JSResolveUtil.getExpressionJSType(methodExpression);
    // A resolved element is kept only when resolution is unambiguous, i.e. exactly one result.
    element = resolvedMethods.length == 1 ? resolvedMethods[0].getElement() : null;
    if (methodExpression instanceof JSReferenceExpression && element != null) {
      // Narrows the callee type with any type guard that applies at this reference, so a call
      // inside a guarded branch sees the narrowed type.
      expressionType = JSTypeEvaluator.getTypeFromTypeGuard(element, (JSReferenceExpression)methodExpression, expressionType, element);
    }

    // An untyped parameter outside TypeScript has no usable type; clearing it means such calls are
    // never reported as non-callable.
    if (element instanceof JSParameter && ((JSParameter)element).getJSType() == null && !DialectDetector.isTypeScript(element)) {
      expressionType = null;
    }

    // A problem is raised only for a strict type source that the signature checker rejects as
    // callable; in plain JavaScript a generic type parameter is exempt.
    if (expressionType != null &&
        expressionType.getSource().isStrict() &&
        (!(expressionType instanceof JSGenericParameterType) || !DialectDetector.isJavaScript(node)) &&
        !getFunctionSignatureChecker(node).isCallableType(node instanceof JSNewExpression, expressionType, node)
    ) {
      // A callee typed as a promise whose single type argument is callable, e.g. Promise<() =>
      // void>, gets an insert-await quick fix below.
      if (expressionType instanceof JSGenericTypeImpl) {
        if (JSTypeUtils.isExactlyPromiseLikeType(expressionType)) {
          JSType baseType =
            JSTypeUtils.getSingleGenericArgTypeFromGenericType((JSGenericTypeImpl)expressionType, type -> true, false);
          if (baseType != null && getFunctionSignatureChecker(node).isCallableType(node instanceof JSNewExpression, baseType, node)) {
            promiseCallable = true;
          }
        }
      }

      // For a plain call the nullable parts are stripped first: a callee of type (() => void) |
      // null becomes () => void. That is callable, so the nullable message and a type-guard fix
      // are chosen. When node.isElvis() is true, the method returns true with no report.
      if (!(node instanceof JSNewExpression)) {
        JSType notNull = JSTypeUtils.removeNullableComponents(expressionType);

        if (getFunctionSignatureChecker(node).isCallableType(false, notNull, node)) {
          containsCallableType = true;

          if (node.isElvis()) return true;
        }
      }

      final List<LocalQuickFix> quickFixes = new ArrayList<>();
      JSArgumentList argumentList = node.getArgumentList();

      // A lone getter called with parentheses, e.g. obj.size() where size is a get property, is
      // offered a fix that deletes the argument list.
      boolean oneResolvedMethod = resolvedMethods.length == 1 && resolvedMethods[0].getElement() instanceof JSFunction;
      boolean oneMethodWithoutParametersInParen = oneResolvedMethod &&
                                                  ((JSFunction)resolvedMethods[0].getElement()).isGetProperty();

      if (argumentList != null && oneMethodWithoutParametersInParen) {
        quickFixes.add(JSFixFactory.getInstance().removeASTNodeFix("javascript.term.does.not.evaluate.to.function2.fix",
                                                                   argumentList));
      }

      boolean lineBreakBeforeArgumentList = false;

      if (argumentList != null) {
        PsiElement prevSibling = argumentList.getPrevSibling();
        // Walks back over comments and whitespace before the argument list. A newline among them,
        // as in foo then (bar) on the next line, selects the line-break message. The walk stops at
        // the first non-comment, non-whitespace sibling.
        while (prevSibling instanceof PsiComment || prevSibling instanceof PsiWhiteSpace) {
          if (prevSibling instanceof PsiWhiteSpace && prevSibling.getText().contains("\n")) {
            lineBreakBeforeArgumentList = true;
            break;
          }
          prevSibling = prevSibling.getPrevSibling();
        }
      }

      if (promiseCallable) {
        quickFixes.add(JSFixFactory.getInstance().createInsertAwaitFix(node.getMethodExpression(), false));
      }
      if (containsCallableType) {
        JSReferenceChecker checker = JSAnalysisHandlersFactory.forElement(node).
          getReferenceChecker(new JSReferenceInspectionProblemReporterAdapter(myHolder));
        checker.addSurroundWithTypeGuardFix(methodExpression, quickFixes, "_$_$WS_TG_call$_$_");
      }

      // Message priority is line break first, then getter called as method, then nullable
      // callable, then the generic message.
      final String message = lineBreakBeforeArgumentList ? "javascript.term.does.not.evaluate.to.function.line.break" :
                             oneMethodWithoutParametersInParen ? "javascript.term.does.not.evaluate.to.function2" :
                             containsCallableType ? "javascript.term.does.not.evaluate.to.function.nullable" :
                             "javascript.term.does.not.evaluate.to.function";

      // For a reference such as a.bar(), only the name element bar is highlighted; any other
      // callee expression is highlighted whole.
      getNonEmptyTypeChecker(node).registerProblem(
        methodExpression instanceof JSReferenceExpression
        ? (((JSReferenceExpression)methodExpression).getReferenceNameElement())
        : methodExpression,
        JSBundle.message(message),
        ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(node),
        ContainerUtil.toArray(quickFixes, LocalQuickFix[]::new)
      );
      // False tells callers the callee was judged not callable and a problem was registered.
      return false;
    }

    // Reached for any call node, but only a new expression is checked, also when expressionType is
    // null or not strict. isAbstractClass returns false for null.
    boolean abstractClass = node instanceof JSNewExpression && isAbstractClass(expressionType);
    if (abstractClass) {
      getNonEmptyTypeChecker(node).registerProblem(
        methodExpression instanceof JSReferenceExpression
        ? (((JSReferenceExpression)methodExpression).getReferenceNameElement())
        : methodExpression,
        JSBundle.message("javascript.abstract.class.can.not.be.instantiated.message"),
        ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(node)
      );
      return false;
    }
    return true;
  }

  /**
   * Returns true to skip the general callable check. Outside ActionScript it always returns false.
   * In ActionScript, a callee that is not a reference is skipped outright. Otherwise each non-null
   * resolved element goes to processMethodExpressionResolveResult, and the first false from it
   * causes the skip. An empty resolve array returns false.
   */
  private boolean skipForActionScript(@NotNull JSCallExpression node, JSExpression methodExpression, ResolveResult[] resolvedMethods) {
    if (!DialectDetector.isActionScript(node)) return false;

    if (!(methodExpression instanceof JSReferenceExpression)) return true;

    for(ResolveResult r:resolvedMethods) {
      PsiElement el = r.getElement();
      if (el != null &&
          !getFunctionSignatureChecker(node)
            .processMethodExpressionResolveResult(node, (JSReferenceExpression)methodExpression,el, JSTypeUtils.getTypeOfElement(el))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only resolvable types are inspected. The result is true when any declaration the type resolves
   * to is a class carrying the abstract modifier; null and non-resolvable types give false.
   */
  private static boolean isAbstractClass(final @Nullable JSType expressionType) {
    // abstract class is not instantiatable
    if (expressionType instanceof JSResolvableType) {
      final JSResolvableType resolvableType = (JSResolvableType)expressionType;
      final JSResolvedTypeInfo resolvedTypeInfo = resolvableType.resolveType();
      for (PsiElement parent : resolvedTypeInfo.getDeclarations()) {
        if (parent instanceof JSClass) {
          if (JSPsiImplUtils.hasModifier(((JSClass)parent), JSAttributeList.ModifierType.ABSTRACT)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Builds a new checker from the factory on every call, bound to this element's dialect handlers
   * and the shared holder.
   */
  protected JSTypeChecker getNonEmptyTypeChecker(@NotNull PsiElement context) {
    return JSAnalysisHandlersFactory.forElement(context).getTypeChecker(myHolder);
  }

  /**
   * Hook for subclasses; by default identical to getNonEmptyTypeChecker, and used by the visit
   * methods that may tolerate a different checker.
   */
  protected JSTypeChecker getTypeChecker(@NotNull PsiElement context) {
    return getNonEmptyTypeChecker(context);
  }

  /**
   * Also fetched from the factory on every call, so checkIsCallable may request it several times
   * for one node.
   */
  protected @NotNull JSFunctionSignatureChecker getFunctionSignatureChecker(@NotNull PsiElement context) {
    return JSAnalysisHandlersFactory.forElement(context).getFunctionSignatureChecker(myHolder);
  }

  @Override
  public void visitJSConditionalExpression(final JSConditionalExpression node) {
    if (!isAcceptable(node)) return;
    ValidateTypesUtil.checkTypesInConditionalExpr(node, getTypeChecker(node));
  }

  @Override
  public void visitJSPrefixExpression(final JSPrefixExpression node) {
    if (!isAcceptable(node)) return;
    ValidateTypesUtil.checkNumericTypesInUnaryOperation(node.getOperationSign(), node.getExpression(), getTypeChecker(node));
  }

  @Override
  public void visitJSPostfixExpression(final JSPostfixExpression node) {
    if (!isAcceptable(node)) return;
    ValidateTypesUtil.checkNumericTypesInUnaryOperation(node.getOperationSign(), node.getExpression(), getTypeChecker(node));
  }

  @Override
  public void visitJSProperty(final JSProperty node) {
    if (!isAcceptable(node)) return;
    // The expected type comes from the property's documentation comment. A property with no such
    // type, or with no value, is not checked.
    String type = JSDocumentationUtils.findType(node);
    JSExpression value = node.getValue();
    if (type != null && value != null) {
      JSType property = JSTypeUtils.createType(type, JSTypeSourceFactory.createTypeSource(node, true));
      // An optional property's declared type is widened with undefined before the initializer is
      // compared against it.
      if (node instanceof JSOptionalOwner && ((JSOptionalOwner)node).isOptional()) property = TypeScriptTypeGuard.wrapWithUndefined(property, null);

      getTypeChecker(node).checkExpressionIsAssignableToTypeAndReportError(
        value,
        property,
        "javascript.initializer.type.mismatch",
        node,
        true
      );
    }
  }

  @Override
  public void visitJSReturnStatement(final JSReturnStatement node) {
    if (!isAcceptable(node)) return;
    getNonEmptyTypeChecker(node).checkTypesInReturnStatement(node);
  }

  @Override
  public void visitJSVariable(final JSVariable node) {
    if (!isAcceptable(node)) return;
    final JSExpression initializer = node.getInitializer();
    // Declarations without an initializer have nothing to compare.
    if (initializer == null) return;

    getNonEmptyTypeChecker(node).checkExpressionIsAssignableToVariable(
      node,
      initializer,
      "javascript.initializer.type.mismatch"
    );
  }

  @Override
  public void visitJSBinaryExpression(final JSBinaryExpression node) {
    if (!isAcceptable(node)) return;
    final JSTypeChecker checker = getTypeChecker(node);
    final IElementType sign = node.getOperationSign();
    final JSExpression lOperand = node.getLOperand();
    // Incomplete binary expressions missing either operand are skipped without any check.
    if (lOperand == null) return;
    final JSExpression rOperand = node.getROperand();
    if (rOperand == null) return;

    final DialectOptionHolder holder = DialectDetector.dialectOfElement(node);
    // A null dialect counts as not ECMA4.
    final boolean ecma = holder != null && holder.isECMA4;

    // In ECMA4, multiplicative, shift and minus operators require both operands to be assignable
    // to Number. Each operand is reported on its own, so `"a" - "b"` yields two problems. The
    // return skips the as/is and comparison checks for these operators.
    if (ecma && (JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) ||
                 JSTokenTypes.SHIFT_OPERATIONS.contains(sign) ||
                 sign == JSTokenTypes.MINUS)) {

      JSType originType = JSNamedType.createType("Number", JSTypeSourceFactory.createTypeSource(lOperand, true), JSContext.INSTANCE);

      checker.checkExpressionIsAssignableToTypeAndReportError(
        lOperand,
        originType,
        "javascript.expression.type.implicitly.coerced.to.unrelated.type",
        null,
        false
      );
      checker.checkExpressionIsAssignableToTypeAndReportError(
        rOperand,
        originType,
        "javascript.expression.type.implicitly.coerced.to.unrelated.type",
        null,
        false
      );
      return;
    }

    // For as and is, the right operand must denote a type. A reference is checked only when its
    // first resolve result is a variable or function; a reference resolving to something else, or
    // to nothing, is left alone. Any non-reference right operand is always checked.
    if (sign == JSTokenTypes.AS_KEYWORD || sign == JSTokenTypes.IS_KEYWORD) {
      if (rOperand instanceof JSReferenceExpression) {
        final ResolveResult[] result = ((JSReferenceExpression)rOperand).multiResolve(false);
        PsiElement resolve;

        if (result.length > 0 && (((resolve=result[0].getElement()) instanceof JSVariable) || resolve instanceof JSFunction)) {
          checker.checkIfProperTypeReference(rOperand);
        }
      } else {
        checker.checkIfProperTypeReference(rOperand);
      }
    }

    // Comparison types are checked here only when
    // JSIncompatibleTypesComparisonInspection.isAcceptable returns false for this node.
    if (!JSIncompatibleTypesComparisonInspection.isAcceptable(node)) {
      ValidateTypesUtil.checkTypesInComparison(node, checker);
    }
  }

  @Override
  public void visitJSAssignmentExpression(final JSAssignmentExpression node) {
    if (!isAcceptable(node)) return;
    ValidateTypesUtil.checkTypesInAssignment(node, getNonEmptyTypeChecker(node));
  }

  protected void checkGetterAndSetter(final @NotNull JSFunction node) {
    // Only setters are checked: one with exactly one parameter, inside a class that is not
    // bindable, and with a getter of the same name in that class. A missing parameter list counts
    // as zero parameters, so nothing is checked.
    if (node.isSetProperty()) {
      final JSParameterList parameterList = node.getParameterList();
      JSParameterListElement[] parms = parameterList != null ? parameterList.getParameters() : JSParameterListElement.EMPTY_ARRAY;

      if (parms.length == 1) {
        PsiElement parent = JSResolveUtil.findParent(node);

        if (parent instanceof JSClass && !JSAnnotatingVisitor.isBindable((JSClass)parent)) {
          JSFunction getter = ((JSClass)parent).findFunctionByNameAndKind(node.getName(), JSFunction.FunctionKind.GETTER);
          if (getter != null) {
            JSType retType = getter.getReturnType();
            JSType jsType = parms[0].getJSType();

            validateSetter(node, getter, parms[0], jsType, retType);
          }
        }
      }
    }
  }

  protected void checkFunctionDeclaration(@NotNull JSFunction node) {
    checkGetterAndSetter(node);
  }

  @Override
  public void visitJSFunctionExpression(final JSFunctionExpression node) {
    if (!isAcceptable(node)) return;
    // An arrow function with an expression body has its body expression checked as if it were
    // returned.
    JSExpression arrowResult = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(node);

    if (arrowResult != null) {
      getNonEmptyTypeChecker(node).checkTypesInReturnStatement(arrowResult);
    }

    // Function expressions reach the setter check here; declarations reach it through visitElement
    // and checkFunctionDeclaration.
    checkGetterAndSetter(node);
  }

  protected void validateSetter(@NotNull JSFunction node, @NotNull JSFunction getter, JSParameterListElement parm, JSType jsType, JSType retType) {
    // Skipped when either type is any, including a union reporting itself as any, or when the
    // types are compatible. For example, a setter taking String paired with a getter returning
    // Number is reported, naming Number in the message, or "empty" when the getter's return type
    // is null.
    if (!isAny(jsType) && !isAny(retType) && !JSTypeUtils.areTypesCompatible(jsType, retType, null, node)) {
      // The problem sits on the parameter's type annotation when one exists, otherwise on the
      // whole parameter.
      PsiElement element = parm.getTypeElement();

      getTypeChecker(node).registerProblem(
        element != null ? element : parm,
        JSBundle.message(
          "javascript.validation.message.set.method.type.is.different.from.getter",
          retType != null ? retType.getTypeText(JSType.TypeTextFormat.PRESENTABLE) : "empty"
        ),
        ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(node)
      );
    }
  }

  @Override
  public void visitJSForInStatement(JSForInStatement statement) {
    if (!isAcceptable(statement)) return;
    getTypeChecker(statement).checkTypesInForIn(statement);
    super.visitJSForInStatement(statement);
  }


  @Override
  public void visitJSYieldExpression(JSYieldExpression expression) {
    if (!isAcceptable(expression)) return;
    DialectOptionHolder optionHolder = DialectDetector.dialectOfElement(expression);
    // Yield checks run only in ECMA6 or TypeScript dialects, and only for yields that have an
    // operand.
    if (optionHolder == null || !(optionHolder.isECMA6 || optionHolder.isTypeScript)) {
      return;
    }
    JSExpression subExpression = expression.getExpression();
    if (subExpression == null) return;

    // Finds the nearest enclosing function, file, module or decorator. The check continues only
    // when a function is found first, so a yield at file, module or decorator level is ignored.
    PsiElement containerParent = PsiTreeUtil.getParentOfType(
      expression,
      JSFile.class, TypeScriptModule.class, JSFunction.class, ES6Decorator.class
    );
    if (!(containerParent instanceof JSFunction)) return;
    JSFunction function = (JSFunction)containerParent;
    JSType typeToYield = JSResolveUtil.getExpressionJSType(subExpression);
    ProcessingContext context = JSTypeComparingContextService.getProcessingContextWithCache(subExpression);

    JSTypeChecker typeChecker = getTypeChecker(expression);
    // For a delegating yield the operand must possibly be iterable, judged on both its type and
    // its substituted type. A null type passes, since isPossiblyIterableType treats null as
    // iterable.
    if (expression.isIterable() && !isPossiblyIterableType(typeToYield) && !isPossiblyIterableType(typeToYield.substitute())) {
      typeChecker.registerProblem(subExpression, JSBundle.message("javascript.validation.generators.yield.not.iterable"), null);
      return;
    }
    JSType expectedType = function.getReturnType();
    // Without an explicitly declared return type there is nothing to compare against, so the check
    // stops here.
    if (!function.hasExplicitlyDeclaredReturnType()) return;
    // A delegating yield contributes its element type, e.g. a number array yields number. Against
    // a declared Iterator of string, whose component is string, number is not directly assignable
    // and is reported. If either component type is unknown, nothing is reported.
    JSType expression2ReturnedType =
      expression.isIterable() && typeToYield != null ? JSTypeUtils.getIterableComponentType(typeToYield) : typeToYield;
    JSType returnPatternType = JSTypeUtils.getIterableComponentType(expectedType);

    if (returnPatternType != null && expression2ReturnedType != null && !returnPatternType
      .isDirectlyAssignableType(expression2ReturnedType, context)) {
      typeChecker.registerProblem(
        subExpression, JSBundle.message("javascript.validation.generators.yield.not.assignable.to.return",
                                        returnPatternType.getTypeText(JSType.TypeTextFormat.PRESENTABLE),
                                        expression2ReturnedType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)), null);
      return;
    }
  }

  /**
   * Null, any, and any type with a resolvable iterable component count as possibly iterable; the
   * contract records that null gives true.
   */
  @Contract("null -> true")
  public boolean isPossiblyIterableType(@Nullable JSType type) {
    return type == null || isAny(type) || JSTypeUtils.getIterableComponentType(type) != null;
  }

  private static boolean isAny(JSType type) {
    return type instanceof JSAnyType || type instanceof JSUnionType && ((JSUnionType)type).isAnyType();
  }

}
