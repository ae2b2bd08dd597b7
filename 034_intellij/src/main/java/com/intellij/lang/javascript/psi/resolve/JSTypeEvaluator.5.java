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
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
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
import com.intellij.lang.javascript.psi.JSInitializedEntity;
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
import com.intellij.lang.javascript.psi.JSTypedEntity;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElementWithBackingItem;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSDestructuringTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSTreeUtil;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  /**
   * Source passed to addType when the type is explicit rather than taken from a particular
   * element.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  protected final JSEvaluateContext myContext;
  protected final JSTypeProcessor myTypeProcessor;

  /**
   * Twenty or more results are skipped unless they are TypeScript declaration merging; fewer are
   * always processed.
   */
  private static boolean shouldSkipProcessing(@NotNull ResolveResult[] _refResults) {
    if (_refResults.length < 20) return false;
    return !JSResolveUtil.isTypeScriptDeclarationMerging(_refResults);
  }

  protected final boolean addTypeFromResolveResult(@NotNull PsiElement _refResult) {
    // The source is the element as resolved, set before a proxy is replaced by its backing
    // element.
    myContext.setSource(_refResult);
    PsiElement refResult;

    if (_refResult instanceof TypeScriptProxyImplicitElementWithBackingItem) {
      refResult = ((TypeScriptProxyImplicitElementWithBackingItem)_refResult).getBackingElement();
    }
    else {
      refResult = _refResult;
    }

    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
      // important: avoid short-circuit here
      if (handler.addTypeFromResolveResult(this, myContext, refResult) |
          handler.addTypeFromResolveResult(this, refResult, false))
        return true;
    }

    final JSDocComment alias = JSStubBasedPsiTreeUtil.findOwnDocComment(refResult);
    if (alias != null) {
      final String aliasPath = alias.getAlias_2();
      if (aliasPath != null) {
        addType(JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(aliasPath), JSContext.STATIC, alias), alias);
      }
    }
    // Field variables always end resolution here, even when the doc alias above already added a
    // namespace.
    if (refResult instanceof JSFieldVariable) {
      addTypeFromVariableResolveResult((JSFieldVariable)refResult);
      return true;
    }

    return addTypeFromElementResolveResult(refResult);
  }

  /**
   * Captures the processed expression, the guessed flag and the apply-element stack size up front;
   * the flag and stack size are put back at the end so callers see them unchanged.
   */
  protected void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable) {

    final JSReferenceExpression processedExpression = myContext.getProcessedExpression();
    final boolean typeIsGuessed = myContext.isTypeGuessed();
    int jsElementsToApplySize = myContext.getJSElementsToApply().size();
    JSType t = jsVariable.getJSType();

    // A destructuring type is dropped here and the type is taken from the destructuring parent
    // below. It also keeps the namespace from being added and marks the parent's declared type as
    // not guessed.
    final boolean isDestructuringType = t instanceof JSDestructuringTypeImpl;
    if (isDestructuringType) {
      // will be resolved later
      t = null;
    }

    // An untyped parameter tries an AMD require argument first, then the contextual parameter
    // type.
    if (t == null && jsVariable instanceof JSParameter) {
      if (isAstAccessAllowed(jsVariable)) {

        if (addTypeFromAmdModuleReference((JSParameter)jsVariable)) return;

        t = JSContextTypeEvaluator.getParameterType((JSParameter)jsVariable, myContext, getContextualExpectedTypeKind());
      }
    }

    JSFunctionExpression functionExpression = null;
    // A rest parameter declared as T yields T[], built with the parameter as source when no type
    // is known; a rest type is unwrapped to its iterable type.
    if (jsVariable instanceof JSParameter && ((JSParameter)jsVariable).isRest()) {
      if (!(t instanceof JSRestTypeImpl)) {
        JSTypeSource source = t != null ? t.getSource() : JSTypeSourceFactory.createTypeSource(jsVariable, ((JSParameter)jsVariable).getTypeDecorator().isExplicitlyDeclared());
        t = new JSArrayTypeImpl(t, source);
      }
      else {
        t = ((JSRestTypeImpl)t).getIterableType();
      }
    }

    t = substituteThisType(t, jsVariable);

    if (t instanceof JSResolvableType) {
      final JSResolvedTypeInfo resolvedTypeInfo = ((JSResolvableType)t).resolveType(); // make proper enum modification
      if (resolvedTypeInfo.isEnum()) t = modifyTypeForEnumType((JSResolvableType)t, jsVariable);
    }

    JSType expanded = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(t);
    if (expanded instanceof JSTypeImpl) {
      final JSResolvedTypeInfo resolvedTypeInfo = ((JSResolvableType)expanded).resolveType();
      // A static import type with exactly one declaration is handled as a module reference, and
      // nothing else is added for the variable.
      if (TypeScriptUtil.isImportType(expanded) &&
          resolvedTypeInfo.getDeclarations().size() == 1 &&
          ((JSTypeImpl)expanded).getTypeContext() == JSTypeContext.STATIC
      ) {
        addTypeFromExternalModuleReferenceResolveResult(resolvedTypeInfo.getDeclarations().iterator().next());
        return;
      }
    }

    boolean useVariableType = useVariableType(t);
    // Even with a usable type, a JavaScript code-based type (other than require) from the file
    // being evaluated is evaluated from its AST instead.
    if (useVariableType && t.isJavaScript() && t instanceof JSCodeBasedType && !(t instanceof JSRequireCallExpressionType)) {
      // in the current file, evaluate the variable from its AST instead
      if (isFromCurrentFile(jsVariable)) {
        useVariableType = false;
      }
    }
    if (useVariableType) addType(t, EXPLICIT_TYPE_MARKER_ELEMENT);
    else {
      if (jsVariable instanceof JSVariable) {
        JSExpression initializer = JSPsiImplUtils.getRightmostInitializer(jsVariable);
        if (initializer instanceof JSFunctionExpression) functionExpression = (JSFunctionExpression)initializer;
      }

      if (functionExpression != null) {
        processFunction(functionExpression);
      }
      else if (isAstAccessAllowed(jsVariable)) {
        JSInitializerOwner initializerOwner = null;
        final boolean isTypeScript = DialectDetector.isTypeScript(jsVariable);
        if (isTypeScript) {
          // In TypeScript, only a parent with an explicit JS type is accepted on this first
          // search.
          Condition<JSInitializerOwner> search = e -> {
            PsiElement e_ = e;

            final JSTypedEntity te = ObjectUtils.tryCast(e_, JSTypedEntity.class);

            return te != null && te.getJSType() != null;
          };

          // A fresh context is used so that the elements this search pushes can be copied in only
          // when a typed parent is found.
          final JSEvaluateContext evaluateContext = new JSEvaluateContext(myContext.targetFile);
          final JSInitializerOwner typed = JSDestructuringUtil.findDestructuringParent(jsVariable, evaluateContext, search);
          if (search.value(typed)) {
            initializerOwner = typed;

            // Copies the apply elements collected in the temporary context, in descending order,
            // so that pushed here they keep the order they had there; they are popped again by the
            // size restore at the end.
            StreamEx.of(evaluateContext.getJSElementsToApply().descendingIterator()).forEach(jsApplyContextElement -> {
              myContext.pushJSElementToApply(jsApplyContextElement);
            });
          }
        }

        // The fallback also accepts a parent that has its own initializer.
        if (initializerOwner == null) {
          Condition<JSInitializerOwner> search =
            e -> {
              PsiElement e_ = e;
              final JSTypedEntity te = ObjectUtils.tryCast(e_, JSTypedEntity.class);

              return te != null && te.getJSType() != null || e_ instanceof JSInitializedEntity && ((JSInitializedEntity)e_)
                .hasOwnInitializer();
            };
          initializerOwner = JSDestructuringUtil.findDestructuringParent(jsVariable, myContext, search);
        }

        JSInitializerOwner _initializerOwner = initializerOwner;
        // The owner may be a stub-based element, so the tree is loaded explicitly to read its
        // initializer.
        JSExpression initializer = initializerOwner != null ? JSStubBasedPsiTreeUtil.forceAllowTreeLoading(initializerOwner.getContainingFile(), () -> _initializerOwner.getInitializer())
                                                            : null;

        if (isTypeScript &&
            initializerOwner instanceof JSTypeDeclarationOwner &&
            ((JSTypeDeclarationOwner)initializerOwner).getTypeElement() != null) {
          // The declared type belongs to the whole declaration, so it counts as guessed unless
          // this variable had a destructuring type.
          myContext.setTypeIsGuessed(!isDestructuringType);
          addType(((JSTypeDeclarationOwner)initializerOwner).getJSType(), initializerOwner);
        }
        else if (initializer != null) {
          // A non-const JavaScript variable that is reassigned locally may not hold its
          // initializer's type, so the result is marked guessed.
          if (jsVariable instanceof JSVariable && !isTypeScript && !jsVariable.isConst() && JSTreeUtil.hasLocalReassignments(
            (TreeElement)jsVariable.getNode(), ((JSVariable)jsVariable).hasBlockScope())) {
            myContext.setTypeIsGuessed(true);
          }
          addTypeFromInitializer(initializer);
        }
        else if (t == null && jsVariable instanceof JSVariable && JSPsiImplUtils.isForStatementDeclaration((JSVariable)jsVariable)) {
          PsiElement forStatement = JSResolveUtil.findParent(jsVariable);
          t = addLoopVariable(processedExpression, jsVariable, (JSForInStatement)forStatement);
        }
        else if (processedExpression != null && t == null) {
          // With nothing else known, a type guard on the processed expression is the last source;
          // otherwise the variable is recorded as unknown.
          t = getGuardedTypeByEvaluateContext(null, myContext, EXPLICIT_TYPE_MARKER_ELEMENT); // variable type is not known
          if (t != null) {
            myContext.setTypeIsGuessed(JSTypeUtils.isStrictType(t));
            doAddType(t, EXPLICIT_TYPE_MARKER_ELEMENT);
          }
          else {
            myTypeProcessor.setUnknownElement(jsVariable);
          }
        }
      }
      else {
        // Without AST access, only the stub initializer is evaluated, and AST access stays
        // forbidden while doing so.
        JSExpression initializer = jsVariable.getInitializerOrStub();
        if (initializer != null) {
          getEvaluationContext().withAstAccessForbidden(() -> evaluateCachedTypes(initializer));
        }
      }
    }

    // The namespace is added unless the type came from destructuring or a strict variable type was
    // used.
    if (!isDestructuringType &&
        (!useVariableType ||
         !JSTypeUtils.isStrictType(t))
       ) {
      final JSNamespace namespace = getNamespaceFromQualifiedNamedElement(jsVariable, false);
      addNamespace(namespace, jsVariable);
    }

    restoreEvaluationContextApplingElementsSize(jsElementsToApplySize);
    myContext.setTypeIsGuessed(typeIsGuessed);
  }

  /**
   * Only pops; elements below the given size are never touched.
   */
  private void restoreEvaluationContextApplingElementsSize(int jsElementsToApplySize) {
    while (myContext.getJSElementsToApply().size() > jsElementsToApplySize) {
      myContext.popJSElementToApply();
    }
  }

  /**
   * Returns the type unchanged by default.
   */
  protected JSType modifyTypeForEnumType(@NotNull JSResolvableType type, @NotNull JSFieldVariable jsVariable) {
    return type;
  }

  @Nullable
  public static JSType getTypeFromTypeGuard(@NotNull PsiElement el, @Nullable final JSReferenceExpression processedExpression, @Nullable JSType t, @Nullable PsiElement source) {
    if (processedExpression != null &&
        JSTypeGuardChecker.isAvailable(processedExpression, el)) {

      t = JSTypeGuardChecker.createGuard(processedExpression, t, source).getNarrowedType();
    }
    return t;
  }

  /**
   * A null initializer adds nothing. TypeScript takes the contextual expression type; in
   * JavaScript, a null literal with no apply elements adds the any type, and an empty object
   * literal adds nothing.
   */
  private void addTypeFromInitializer(@Nullable JSExpression initializer) {
    if (initializer == null) return;
    boolean inTypeContext =  !myContext.isJSElementsToApplyEmpty();

    if (DialectDetector.isTypeScript(initializer)) {
      JSType typeFromCall = getExpressionTypeInContext(initializer);
      if (typeFromCall != null) {
        addType(typeFromCall, EXPLICIT_TYPE_MARKER_ELEMENT);
      }
      return;
    }

    if (!inTypeContext && JSSymbolUtil.isNullLiteral(initializer)) {
      addType(JSAnyType.get(initializer, false), initializer);
    }
    else if (!DialectDetector.isJavaScript(initializer) || !(initializer instanceof JSObjectLiteralExpression) || !((JSObjectLiteralExpression)initializer).isEmpty()) {
      evaluateCachedTypes(initializer);
    }
  }

  /**
   * The declared type is added first, then the initializer type under a guessed flag that is
   * restored afterwards, then a parameter's import-continuation or expected contextual type.
   */
  private void evaluateDestructuringContainer(@NotNull JSDestructuringContainer object) {
    JSInitializerOwner typedEntity =
      JSDestructuringUtil.findDestructuringParent(object, myContext, e -> {
        PsiElement e_ = e;
        final JSTypedEntity te = ObjectUtils.tryCast(e_, JSTypedEntity.class);

        return te != null && te.getJSType() != null || e_ instanceof JSInitializedEntity && ((JSInitializedEntity)e_).hasOwnInitializer();
      });

    if (typedEntity == null) return;

    if (typedEntity instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)typedEntity).getTypeElement() != null) {
      addType(((JSTypeDeclarationOwner)typedEntity).getJSType(), typedEntity);
    }

    if (typedEntity.hasOwnInitializer()) {
      final boolean oldTypeIsGenerated = myContext.isTypeGuessed();
      // A destructuring declared type keeps the current guessed flag.
      if (typedEntity instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)typedEntity).getJSType() instanceof JSDestructuringTypeImpl) {
        // report not guessed information
      }
      else {
        myContext.setTypeIsGuessed(true);
      }
      JSInitializerOwner _ownerPassedToLambda = typedEntity;
      addTypeFromInitializer(JSStubBasedPsiTreeUtil.forceAllowTreeLoading(typedEntity.getContainingFile(), () -> _ownerPassedToLambda.getInitializer()));
      myContext.setTypeIsGuessed(oldTypeIsGenerated);
    }

    if (typedEntity instanceof JSParameterListElement) {
      // continuation case
      ES6ImportCall call = ES6PsiUtil.getImportCallIfContinuationParameter((JSParameterListElement)typedEntity);
      if (call != null) {
        addTypeFromImportCall(call);
      }
      else {
        JSType parameterType = JSContextTypeEvaluator.getParameterType((JSParameterListElement)typedEntity, myContext, JSExpectedTypeKind.EXPECTED);
        addType(parameterType, typedEntity);
      }
    }
  }

  /**
   * Returns the type unchanged by default.
   */
  protected JSType substituteThisType(JSType t,  JSFieldVariable jsVariable){
    return t;
  }

  /**
   * Returns false without AST access or when the parameter is not a require argument. The |= lets
   * every module contribute, and the result is true if any did.
   */
  protected boolean addTypeFromAmdModuleReference(@NotNull JSParameter parameter) {
    boolean result = false;

    if(!myContext.isAstAccessAllowed()) {
      return result;
    }

    JSLiteralExpression string = JSSymbolUtil.getParameterInitializationIfRequireArgument(parameter);

    if(string != null) {
      PsiReference[] references = string.getReferences();
      Collection<PsiElement> modules = JSFileReferencesUtil.getMostPriorityModules(parameter, references);

      for (PsiElement resolve : modules) {
        result |= addTypeFromAmdModule(string, resolve);
      }
    }
    return result;
  }

  /**
   * A file with no default AMD module is taken as a module file. A function expression adds a
   * static type named by the unified module name. Either initializer is then evaluated with its
   * own apply element and gets an "exports" namespace.
   */
  private boolean addTypeFromAmdModule(@NotNull JSLiteralExpression string, @NotNull PsiElement resolve) {
    boolean result = false;
    JSFunctionExpression moduleInitializer = null;

    if(resolve instanceof JSFile) {
      final JSFunctionExpression amdModule = JSAmdModulesIndex.findDefaultAmdModule((JSFile)resolve);
      if(amdModule != null) {
        moduleInitializer = amdModule;
      } else {
        addTypeFromModuleFile((JSFile)resolve);
      }
      result = true;
    } else if(resolve instanceof JSFunctionExpression) {
      moduleInitializer = (JSFunctionExpression)resolve;
      final JSType type = JSNamedTypeFactory.createType(JSAmdPsiUtil.unifyModuleName(string), JSTypeSourceFactory.createTypeSource(resolve, true), JSContext.STATIC);
      addType(type, EXPLICIT_TYPE_MARKER_ELEMENT);
      result = true;
    }

    if(moduleInitializer != null) {
      JSFunctionExpression functionExpressionPassedToLambda = moduleInitializer;
      final JSApplyCallElement context = JSApplyCallElement.fromContextStubSafe(functionExpressionPassedToLambda);
      myContext.processWithJSElementToApply(context, () -> addTypeFromResolveResult(functionExpressionPassedToLambda));
      JSNamespace exportsNamespace = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create("exports", null), JSContext.STATIC, moduleInitializer, true, false, true);
      addType(exportsNamespace, moduleInitializer);
    }

    return result;
  }

  /**
   * Any non-null type is used by default.
   */
  protected boolean useVariableType(JSType t) {
    return t != null;
  }

  /**
   * Original files are compared, so a copy of a file matches its source. The target file stands in
   * when there is no processed expression; with neither, this is false.
   */
  public boolean isFromCurrentFile(@NotNull PsiElement element) {
    PsiElement contextElement = myContext.getProcessedExpression();
    if (contextElement == null) contextElement = myContext.targetFile;

    return contextElement != null && contextElement.getContainingFile().getOriginalFile().isEquivalentTo(element.getContainingFile().getOriginalFile());
  }

  /**
   * Stub-backed expressions without AST access go through the stub-safe path. A cached result is
   * reused only when no apply elements are pending, since those can change the result.
   */
  private void evaluateCachedTypes(@NotNull JSExpression expression) {
    if (!isAstAccessAllowed(expression) && expression instanceof StubBasedPsiElementBase && ((StubBasedPsiElementBase)expression).getStub() != null) {
      // no AST access: evaluate from stubs
      doEvaluateTypesStubSafely(expression);
      return;
    }
    // without elements to apply, reuse the evaluation result in context

    if (myContext.isJSElementsToApplyEmpty() && isAstAccessAllowed(expression, true)) {
      JSTypeEvaluationResult evaluationResult = getTypeEvaluationResultInContext(expression);
      if (evaluationResult != null) {
        List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = evaluationResult.getResults();

        for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
          addTypeEvaluationResultElement(element);
        }
      }
    }
    else {
      processItem(expression, JSEvaluateContext.JSEvaluationPlace.DEFAULT,
                  el -> doEvaluateTypes(el, JSEvaluateContext.JSEvaluationPlace.DEFAULT));
    }
  }

  /**
   * Only functions, calls, class expressions and object literals are handled; any other expression
   * adds nothing.
   */
  private void doEvaluateTypesStubSafely(JSExpression expression) {
    // handle simple stubbable cases
    if (expression instanceof JSFunction) {
      processFunction ((JSFunction)expression);
    }
    else if (expression instanceof JSCallExpression) {
      evaluateCallExpressionTypes (
        (JSCallExpression)expression,
        JSEvaluateContext.JSEvaluationPlace.DEFAULT);
    }
    else if (expression instanceof JSClassExpression) {
      addTypeFromClassExpression((JSClassExpression<?>)expression);
    }
    else if (expression instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression ((JSObjectLiteralExpression)expression, false);
    }
  }

  public void addTypeFromClassExpression(JSClassExpression<?> classExpression) {
  }
}
