package com.intellij.lang.javascript.psi.resolve;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.amd.JSAmdModulesIndex;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSContextTypeEvaluator;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSDestructuringTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiUtilCore;
import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Evaluates the type of a resolved element and reports each result through addType into
 * myTypeProcessor, using myContext for the apply-element stack and the "type is guessed" flag.
 */
public class JSTypeEvaluator {
  /**
   * Passed as the source element when a type is added without one specific PSI node as its origin.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  protected final JSEvaluateContext myContext;
  protected final JSTypeProcessor myTypeProcessor;

  /**
   * Saves the guessed flag and the apply-stack depth on entry and restores both at the end, so
   * pushes and flag changes made here reach only the types added by this call.
   */
  protected void addTypeFromVariableResolveResult(final @NotNull JSFieldVariable jsVariable) {
    JSReferenceExpression expression = myContext.getProcessedExpression();
    final boolean wasGuessed = myContext.isTypeGuessed();
    // Elements pushed further down (the TypeScript destructuring search) sit above this depth and
    // are popped by restoreEvaluationContextApplingElementsSize.
    final int jsElementsToApplySize = myContext.getJSElementsToApply().size();
    JSType variableType = jsVariable.getType();
    // A destructuring type is dropped so the type comes from the destructuring parent's
    // declaration or initializer. The flag is still needed for the guessed flag and the namespace
    // step.
    final boolean isDestructuringType = variableType instanceof JSDestructuringTypeImpl;
    if (isDestructuringType) {
      variableType = null;
    }

    // An untyped parameter in the current file is tried first as an AMD require argument, and only
    // then given a type from its call context.
    if (variableType == null && jsVariable instanceof JSParameter && isFromCurrentFile(jsVariable)) {
      if (addTypeFromAmdModuleReference((JSParameter)jsVariable)) return;

      variableType = JSContextTypeEvaluator.getParameterType((JSParameter)jsVariable, myContext, getContextualExpectedTypeKind());
    }

    // A rest parameter binds an array of the arguments, so its type is wrapped in an array type
    // unless isNonArrayRestType says it is not. With no type, the array has no element type, and
    // its source is the parameter with its explicitly-declared flag.
    if (jsVariable instanceof JSParameter &&
        ((JSParameter)jsVariable).isRest() &&
        !JSTypeUtils.isNonArrayRestType(variableType)) {
      JSTypeSource typeSource = variableType != null
                                ? variableType.getSource()
                                : JSTypeSourceFactory.createTypeSource(jsVariable, ((JSParameter)jsVariable).getTypeDecorator().isExplicitlyDeclared());

      variableType = new JSArrayTypeImpl(variableType, typeSource);
    }

    variableType = substituteThisType(variableType, jsVariable);

    if (variableType instanceof JSResolvableType) {
      final JSResolvedTypeInfo resolvedType = ((JSResolvableType)variableType).resolveType();
      if (resolvedType.isEnum()) {
        variableType = modifyTypeForEnumType((JSResolvableType)variableType, jsVariable);
      }
    }

    JSType expanded = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(variableType);

    if (expanded instanceof JSTypeImpl) {
      JSResolvedTypeInfo resolvedType = ((JSResolvableType)expanded).resolveType();

      // A static import type with exactly one declaration is handled as a module reference. The
      // early return skips the namespace step and the context restore.
      if (TypeScriptUtil.isImportType(expanded) &&
          resolvedType.getDeclarations().size() == 1 &&
          ((JSTypeImpl)expanded).getTypeContext() == JSTypeContext.STATIC) {
        addTypeFromExternalModuleReferenceResolveResult(resolvedType.getDeclarations().iterator().next());
        return;
      }
    }

    boolean useVariableType = useVariableType(variableType);
    // A code-based JavaScript type from the current file is not taken as-is but recomputed from
    // the declaration below. require() call types are kept.
    if (useVariableType &&
        variableType.isJavaScript() && variableType instanceof JSCodeBasedType &&
        !(variableType instanceof JSRequireCallExpressionType) &&
        isFromCurrentFile(jsVariable)) {
      useVariableType = false;
    }

    if (useVariableType) {
      addType(variableType, EXPLICIT_TYPE_MARKER_ELEMENT);
    }
    else {
      JSFunctionExpression functionExpression = null;
      if (jsVariable instanceof JSVariable) {
        JSExpression inititalizer = JSPsiImplUtils.getRightmostInitializer(jsVariable);
        functionExpression = (inititalizer instanceof JSFunctionExpression) ? ((JSFunctionExpression)inititalizer) : null;
      }

      if (functionExpression != null) {
        processFunction(functionExpression);
      }
      else if (isFromCurrentFile(jsVariable)) {
        JSExpression initializer = null;
        JSInitializerOwner initializerOwner = null;

        if (DialectDetector.isTypeScript(jsVariable)) {
          // The search runs in a fresh context on the target file, so a parent that fails the
          // check leaves myContext's apply stack unchanged.
          Condition<JSInitializerOwner> searchTypeDeclaration = candidate -> _lambda$addTypeFromVariableResolveResult$31(candidate);

          JSEvaluateContext context = new JSEvaluateContext(myContext.targetFile);
          JSInitializerOwner parent = (JSInitializerOwner)JSDestructuringUtil.findDestructuringParent(jsVariable, context, searchTypeDeclaration);

          if (searchTypeDeclaration.value(parent)) {
            initializerOwner = parent;

            // The collected elements are pushed in reverse so that myContext ends up with the same
            // order as the temporary context.
            for (JSApplyContextElement contextElement : StreamEx.of(context.getJSElementsToApply().descendingIterator())) {
              myContext.pushJSElementToApply(contextElement);
            }

          }
        }

        if (initializerOwner == null) {
          Condition<JSInitializerOwner> condition = candidate -> _lambda$addTypeFromVariableResolveResult$32(candidate);
          initializerOwner = (JSInitializerOwner)JSDestructuringUtil.findDestructuringParent(jsVariable, myContext, condition);
        }

        if (initializerOwner != null) {
          final JSInitializerOwner finalInitializerOwner = initializerOwner;
          // The initializer may not be in the stub, so tree loading is forced for its file.
          initializer = JSStubBasedPsiTreeUtil
            .forceAllowTreeLoading(initializerOwner.getContainingFile(), () -> finalInitializerOwner.getInitializer());
        }

        // An explicit TypeScript annotation on the owner takes priority over the initializer. The
        // result counts as guessed unless the variable's own type was a destructuring type.
        if (DialectDetector.isTypeScript(jsVariable) &&
            initializerOwner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)initializerOwner).getTypeElement() != null) {
          myContext.setTypeIsGuessed(!isDestructuringType);
          addType(((JSTypeDeclarationOwner)initializerOwner).getType(), initializerOwner);
        }
        else {
          if (initializer != null) {
            final boolean isConst = jsVariable.isConst();

            // A const initializer is evaluated with the current guessed flag unchanged.
            if (isConst) {
              addTypeFromInitializer(initializer);
            }
            else {
              boolean isGuessed = wasGuessed;

              // A non-const JavaScript variable whose declaration scope is neither a block nor a
              // function is marked guessed.
              if (jsVariable instanceof JSVariable && !DialectDetector.isTypeScript(jsVariable)) {
                PsiElement scope = ((JSVariable)jsVariable).getDeclarationScope();
                if (!(scope instanceof JSBlockStatement) && !(scope instanceof JSFunction)) {
                  isGuessed = true;
                }
              }

              myContext.setTypeIsGuessed(isGuessed);
              addTypeFromInitializer(initializer);
            }
          }
          else if (variableType == null && jsVariable instanceof JSVariable && JSPsiImplUtils.isForStatementDeclaration((JSVariable)jsVariable)) {
            final PsiElement forOf = JSResolveUtil.findParent(jsVariable);
            variableType = addLoopVariable(expression, jsVariable, (JSForInStatement)forOf);
          }
          else if (expression != null && variableType == null) {
            // With no declaration and no initializer, the type comes only from guards on the
            // referencing expression. If nothing is found, the variable is reported as unknown.
            variableType = getGuardedTypeByEvaluateContext(null, myContext, EXPLICIT_TYPE_MARKER_ELEMENT);
            if (variableType != null) {
              myContext.setTypeIsGuessed(JSTypeUtils.isStrictType(variableType));
              doAddType(variableType, EXPLICIT_TYPE_MARKER_ELEMENT);
            }
            else {
              myTypeProcessor.setUnknownElement(jsVariable);
            }
          }
        }
      }
      else {
        // For a variable from another file, only an initializer reachable without AST access is
        // evaluated.
        final JSExpression initializer = jsVariable.getInitializerOrStub();
        if (initializer != null) {
          getEvaluationContext().withAstAccessForbidden(() -> evaluateCachedTypes(initializer));
        }
      }
    }

    // The namespace is added unless the variable is destructured or an explicit strict type was
    // already used.
    if (!isDestructuringType && (!useVariableType || !JSTypeUtils.isStrictType(variableType))) {
      final JSNamespace namespace = getNamespaceFromQualifiedNamedElement(jsVariable, false);

      addNamespace(namespace, jsVariable);
    }

    restoreEvaluationContextApplingElementsSize(jsElementsToApplySize);
    myContext.setTypeIsGuessed(wasGuessed);
  }

  /**
   * Pops apply elements until the stack is back to sizeBefore. A stack at or below that size is
   * left as is.
   */
  private void restoreEvaluationContextApplingElementsSize(int sizeBefore) {
    while(myContext.getJSElementsToApply().size() > sizeBefore) myContext.popJSElementToApply();
  }

  /**
   * Hook for enum-typed variables. The default returns the type unchanged.
   */
  protected JSType modifyTypeForEnumType(@NotNull final JSResolvableType type,
                                         @NotNull final JSFieldVariable jsVariable) { return type; }

  /**
   * Narrows only when a guard checker is available for the expression. Otherwise preprocessedType
   * is returned as given, and it may be null.
   */
  @Nullable
  public static JSType getTypeFromTypeGuard(@NotNull PsiElement namedElement,
                                            @Nullable JSReferenceExpression expression,
                                            @Nullable JSType preprocessedType, @Nullable PsiElement resolvedElement) {
    if (expression != null && JSTypeGuardChecker.isAvailable(expression, preprocessedType, namedElement)) {
      final JSTypeGuardChecker instance = JSTypeGuardChecker.createGuard(expression, preprocessedType, resolvedElement);
      return instance.getNarrowedType();
    }

    return preprocessedType;
  }

  @Nullable
  private JSType getTypeFromTypeGuard(@NotNull PsiElement element, @Nullable JSReferenceExpression expression, @Nullable JSType preprocessedType) {
    return getTypeFromTypeGuard(element, expression, preprocessedType, myContext.getSource());
  }

  /**
   * TypeScript initializers use the contextual expression type and stop there. In JavaScript, a
   * null literal outside a call adds the any type, and an empty object literal adds nothing.
   */
  private void addTypeFromInitializer(final @Nullable JSExpression initializer) {
    if (initializer == null) return;

    // A non-empty apply stack means the initializer is being evaluated as part of a call.
    final boolean inCall = !myContext.isJSElementsToApplyEmpty();

    if (DialectDetector.isTypeScript(initializer)) {
      JSType contextType = getExpressionTypeInContext(initializer);
      if (contextType != null) {
        addType(contextType, EXPLICIT_TYPE_MARKER_ELEMENT);
      }
      return;
    }

    if (!inCall && JSSymbolUtil.isNullLiteral(initializer)) {
      addType(JSAnyType.get(initializer, false), initializer);
    }
    else if (!(DialectDetector.isJavaScript(initializer)) || !(initializer instanceof JSObjectLiteralExpression) || !((JSObjectLiteralExpression)initializer).isEmpty()) {
      evaluateCachedTypes(initializer);
    }
  }

  /**
   * Types a destructuring container from its nearest matching owner. The declared type, the
   * initializer and the parameter context can each add a type.
   */
  private void evaluateDestructuringContainer(final @NotNull JSDestructuringContainer destructuringContainer) {
    final JSInitializerOwner owner = (JSInitializerOwner)JSDestructuringUtil
      .findDestructuringParent(destructuringContainer, myContext,
                               candidate -> {
                                 return _lambda$evaluateDestructuringContainer$35(candidate);
                               });
    if (owner == null) return;

    if (owner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)owner).getTypeElement() != null) {
      addType(((JSTypeDeclarationOwner)owner).getType(), owner);
    }
    if (owner.hasOwnInitializer()) {
      final boolean wasGuessed = myContext.isTypeGuessed();

      // The initializer's type counts as guessed unless the owner declares a destructuring type.
      // The flag is restored afterwards.
      if (!(owner instanceof JSTypeDeclarationOwner) || !(((JSTypeDeclarationOwner)owner).getType() instanceof JSDestructuringTypeImpl)) {
        myContext.setTypeIsGuessed(true);
      }

      addTypeFromInitializer(
        JSStubBasedPsiTreeUtil
          .forceAllowTreeLoading(owner.getContainingFile(), () -> owner.getInitializer()));

      myContext.setTypeIsGuessed(wasGuessed);
    }
    // A parameter of an import() continuation takes the imported module's type. Any other
    // parameter takes its expected contextual type.
    if (owner instanceof JSParameterListElement) {
      final ES6ImportCall importCall = ES6PsiUtil.getImportCallIfContinuationParameter((JSParameterListElement)owner);

      if (importCall != null) {
        addTypeFromImportCall(importCall);
      }
      else {
        addType(JSContextTypeEvaluator.getParameterType((JSParameterListElement)owner, myContext, JSExpectedTypeKind.EXPECTED), owner);
      }
    }
  }

  protected JSType substituteThisType(final JSType type, final JSFieldVariable jsVariable) {
    return type;
  }

  /**
   * Returns true if at least one resolved module added a type. The caller then skips the
   * contextual parameter type.
   */
  protected boolean addTypeFromAmdModuleReference(final @NotNull JSParameter parameter) {
    boolean result = false;

    JSLiteralExpression amdModuleReference = JSSymbolUtil.getParameterInitializationIfRequireArgument(parameter);
    if (amdModuleReference != null) {
      PsiReference[] references = amdModuleReference.getReferences();
      Collection<PsiElement> modules = JSFileReferencesUtil.getMostPriorityModules(parameter, references);
      for (PsiElement resolve : modules) {
        result |= addTypeFromAmdModule(amdModuleReference, resolve);
      }
    }
    return result;
  }

  /**
   * A file adds its default AMD module, or else its module-file type. A function expression adds a
   * static named type built from the unified module name. Any other element adds nothing and
   * returns false.
   */
  private boolean addTypeFromAmdModule(final @NotNull JSLiteralExpression amdModuleReference,
                                       final @NotNull PsiElement resolve) {
    boolean result = false;
    JSFunctionExpression moduleInitializer = null;

    if (resolve instanceof JSFile) {
      final JSFunctionExpression amdModule = JSAmdModulesIndex.findDefaultAmdModule((JSFile)resolve);

      if (amdModule != null) {
        moduleInitializer = amdModule;
      }
      else {
        addTypeFromModuleFile((JSFile)resolve);
      }
      result = true;
    }
    else if (resolve instanceof JSFunctionExpression) {
      moduleInitializer = (JSFunctionExpression)resolve;

      JSType type =
        JSNamedTypeFactory.createType(JSAmdPsiUtil.unifyModuleName(amdModuleReference), JSTypeSourceFactory.createTypeSource(resolve, true), JSContext.STATIC);
      addType(type, EXPLICIT_TYPE_MARKER_ELEMENT);
      result = true;
    }
    if (moduleInitializer != null) {
      final JSFunctionExpression finalModuleInitializer = moduleInitializer;
      // The module factory is evaluated as if called with no arguments, so its result type is what
      // it returns.
      myContext.processWithJSElementToApply(new JSApplyCallElement(null, JSExpression.EMPTY_ARRAY), () -> addTypeFromResolveResult(finalModuleInitializer));

      // some AMD files also provides exports object
      final JSNamespace exportsNamespace = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create("exports", null), JSContext.STATIC, moduleInitializer, true, false, true);
      addType(exportsNamespace, moduleInitializer);
    }
    return result;
  }

  protected boolean useVariableType(final JSType variableType) {
    return variableType != null;
  }

  /**
   * Compares original files, so a copy of a file counts as that file. Uses the processed
   * expression, or else the target file, and returns false when neither is set.
   */
  public boolean isFromCurrentFile(final @NotNull PsiElement element) {
    PsiElement context = myContext.getProcessedExpression();
    if (context == null) context = myContext.targetFile;

    return context != null && context.getContainingFile().getOriginalFile().isEquivalentTo(element.getContainingFile().getOriginalFile());
  }

  /**
   * Three routes: stub-only evaluation when AST access is forbidden and a stub exists, a cached
   * result when there is no call context and AST access is allowed, and full evaluation otherwise.
   */
  private void evaluateCachedTypes(final @NotNull JSExpression expression) {
    if (!myContext.isAstAccessAllowed() &&
        expression instanceof StubBasedPsiElementBase && ((StubBasedPsiElementBase)expression).getStub() != null) {
      doEvaluateTypesStubSafely(expression);
    }
    else if (myContext.isJSElementsToApplyEmpty() && myContext.isAstAccessAllowed()) {
      JSTypeEvaluationResult result = getTypeEvaluationResultInContext(expression);
      if (result != null) {
        final List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
        for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
          addTypeEvaluationResultElement(element);
        }
      }
    }
    else {
      processItem(expression, JSEvaluateContext.JSEvaluationPlace.DEFAULT, (el) -> doEvaluateTypes(el, JSEvaluateContext.JSEvaluationPlace.DEFAULT));
    }
  }

  /**
   * Only functions, calls, class expressions and object literals can be typed from stubs. Other
   * expressions add nothing.
   */
  private void doEvaluateTypesStubSafely(final JSExpression expression) {
    if (expression instanceof JSFunction) {
      processFunction((JSFunction)expression);
    }
    else if (expression instanceof JSCallExpression) {
      evaluateCallExpressionTypes((JSCallExpression)expression, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
    }
    else if (expression instanceof JSClassExpression) {
      addTypeFromClassExpression((JSClassExpression)expression);
    }
    else if (expression instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)expression, false);
    }
  }

  public void addTypeFromClassExpression(JSClassExpression<?> classExpression) {

  }

  /**
   * Precondition: the top of the apply stack must be an instance-context element. Always returns
   * true.
   */
  protected boolean processInstanceContextForClass(final @NotNull JSClass jsClass) {
    JSApplyContextElement peek = myContext.peekJSElementToApply();
    assert peek instanceof JSApplyInstanceContextElement;

    addTypeFromClassCandidate(jsClass);
    return true;
  }
}
