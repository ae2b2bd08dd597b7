package com.intellij.lang.javascript.psi.resolve;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.json.psi.JsonElement;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.frameworks.amd.JSAmdModulesIndex;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSContextTypeEvaluator;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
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
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyDestructuringPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMergedTypeImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSIterableComponentTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyIndexedAccessType;
import com.intellij.lang.javascript.psi.types.evaluable.JSDestructuringTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSStubBasedExpressionType;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {

  protected final JSEvaluateContext myContext;

  @Nullable
  private JSType processParameterType(@NotNull final JSParameter jsVariable, JSType variableType) {
    if (variableType == null && isAstAccessAllowed(jsVariable)) {
      final JSType parameterType = JSContextTypeEvaluator.getParameterType(jsVariable, myContext, getContextualExpectedTypeKind());
      variableType = parameterType;
    }
    // A rest parameter's own type is the array of its elements. A plain type T becomes T[], while
    // a rest type is unwrapped to its iterable type.
    if (jsVariable.isRest()) {
      if (!(variableType instanceof JSRestTypeImpl)) {
        // Without a usable source, one is built from the parameter, explicit only when the
        // parameter declares its type.
        final JSTypeSource typeSource = variableType == null || variableType.getSourceElement() == null
                                        ? JSTypeSourceFactory.createTypeSource(jsVariable, jsVariable.getTypeDecorator().isExplicitlyDeclared())
                                        : variableType.getSource();
        variableType = new JSArrayTypeImpl(variableType, typeSource);
      }
      else {
        variableType = ((JSRestTypeImpl)variableType).getIterableType();
      }
    }
    return substituteThisType(variableType, jsVariable);
  }

  private static boolean isAcceptableInitializerType(@Nullable JSType variableType) {
    return variableType != null &&
           (!(variableType instanceof JSCodeBasedType) ||
            (variableType instanceof JSRequireCallExpressionType ||
             variableType instanceof JSStubBasedExpressionType ||
             variableType instanceof JSApplyIndexedAccessType ||
             variableType instanceof JSReferenceType));
  }

  /**
   * For TypeScript, first looks for a destructuring parent with an explicit type, using a
   * throwaway context so that nothing is pushed unless that search succeeds. Otherwise it falls
   * back to the nearest parent with its own initializer, searched in myContext. Callers undo the
   * pushes with restoreEvaluationContextApplingElementsSize.
   */
  @Nullable
  protected JSInitializerOwner pushDestructuringContext(@NotNull JSFieldVariable jsVariable) {
    JSInitializerOwner initializerOwner = null;
    if (DialectDetector.isTypeScript(jsVariable)) {
      final JSEvaluateContext context = new JSEvaluateContext(myContext.targetFile);
      final JSInitializerOwner parent = JSDestructuringUtil.findDestructuringParent(jsVariable, context, WITH_TYPE_DECLARATION_PREDICATE);
      if (WITH_TYPE_DECLARATION_PREDICATE.test(parent)) {
        initializerOwner = parent;
        // Walks the elements the fresh context collected in descending order and pushes each onto
        // myContext, replaying the destructuring path found for the typed parent.
        Iterator<JSApplyContextElement> iterator = context.getJSElementsToApply().descendingIterator();
        while (iterator.hasNext()) {
          final JSApplyContextElement next = iterator.next();
          final JSApplyContextElement element = myContext.peekJSElementToApply();
          // Stops once the top of myContext is already a destructuring step for the same property,
          // so a step the caller has pushed is not applied a second time.
          if (element instanceof JSApplyDestructuringPropertyElement && next instanceof JSApplyDestructuringPropertyElement &&
              ((JSApplyDestructuringPropertyElement)element).getProperty() == ((JSApplyDestructuringPropertyElement)next).getProperty()) {
            break;
          }
          myContext.pushJSElementToApply(next);
        }
      }
    }
    if (initializerOwner != null) return initializerOwner;
    return JSDestructuringUtil.findDestructuringParent(jsVariable, myContext, JSInitializerOwner::hasOwnInitializer);
  }

  private static boolean isForStatementDeclaration(final @NotNull JSVariable jsVariable) {
    PsiElement forOfCandidate = JSResolveUtil.findParent(jsVariable);
    if (forOfCandidate instanceof JSForInStatement &&
        PsiTreeUtil.isAncestor(((JSForInStatement)forOfCandidate).getDeclarationStatement(), jsVariable, true)) {
      return true;
    }

    return false;
  }

  /**
   * Pops until the stack is back to sizeBefore. It does nothing if the stack is already that
   * small.
   */
  protected void restoreEvaluationContextApplingElementsSize(int sizeBefore) {
    while (myContext.getJSElementsToApply().size() > sizeBefore) {
      myContext.popJSElementToApply();
    }
  }

  @Nullable
  public static JSType getTypeFromTypeGuard(@NotNull PsiElement namedElement,
                                            @Nullable JSReferenceExpression expression,
                                            @Nullable JSType preprocessedType,
                                            @Nullable PsiElement resolvedElement) {
    return JSDialectSpecificHandlersFactory.forElement(namedElement)
      .getTypeEvaluationHelper().getTypeFromTypeGuard(namedElement, expression, preprocessedType, resolvedElement);
  }

  /**
   * Passed to addType when a type has no single originating element, as with a TypeScript
   * contextual type or an AMD module name type.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;
  /**
   * True only for an owner with an explicit type element. A null owner fails the instanceof check.
   */
  private static final Predicate<JSInitializerOwner> WITH_TYPE_DECLARATION_PREDICATE =
    owner -> (owner instanceof JSTypeDeclarationOwner) && ((JSTypeDeclarationOwner)owner).getTypeElement() != null;

  /**
   * Null initializer adds nothing. For TypeScript only the contextual expression type is used,
   * added under the explicit marker.
   */
  private void addTypeFromInitializer(@Nullable final JSExpression initializer) {
    if (initializer == null) {
      return;
    }
    // Captured before any evaluation. Inside a pending call, a null initializer is evaluated
    // normally instead of being widened to any.
    boolean inCall = !myContext.isJSElementsToApplyEmpty();
    if (DialectDetector.isTypeScript(initializer)) {
      JSType contextType = getExpressionTypeInContext(initializer);
      if (contextType != null) {
        addType(contextType, EXPLICIT_TYPE_MARKER_ELEMENT);
      }
    }
    else if (!inCall && JSSymbolUtil.isNullLiteral(initializer)) {
       addType(JSAnyType.get(initializer, false), initializer);
    }
    else {
      // An empty JavaScript object literal is evaluated without strictness, and every other
      // initializer is evaluated strictly. The previous strictness is restored afterwards.
      final boolean strict = myContext.startEvaluationWithStrictness(!isEmptyJSObjectLiteral(initializer));
      evaluateTypes(initializer);
      myContext.finishEvaluationWithStrictness(strict);
    }
  }

  private static boolean isEmptyJSObjectLiteral(@NotNull JSExpression initializer) {
    return DialectDetector.isJavaScript(initializer) && initializer instanceof JSObjectLiteralExpression &&
           ((JSObjectLiteralExpression)initializer).isEmpty();
  }

  /**
   * Types from the loop, the annotation, the initializer and the parameter context accumulate.
   * Only the loop case returns early.
   */
  private void evaluateDestructuringContainer(@NotNull final JSDestructuringContainer destructuringContainer) {
    final JSInitializerOwner owner =
      JSDestructuringUtil.findDestructuringParent(destructuringContainer, myContext, e -> e.hasOwnInitializer() ||
                                                                                         isApplicableTypeDeclaration(e) ||
                                                                                         e instanceof JSParameterListElement);
    if (owner == null) {
      return;
    }

    if (evaluateDestructuringInLoop(owner)) return;
    if (WITH_TYPE_DECLARATION_PREDICATE.test(owner)) {
      addType(((JSTypeDeclarationOwner)owner).getJSType(), owner);
    }
    if (owner.hasOwnInitializer()) {
      // Strict only when the declared type is itself a destructuring type.
      boolean wasStrict = myContext.startEvaluationWithStrictness(owner instanceof JSTypeDeclarationOwner &&
                                                                  ((JSTypeDeclarationOwner)owner).getJSType() instanceof JSDestructuringTypeImpl);
      // Tree loading is forced because the initializer may be reachable only through the AST.
      addTypeFromInitializer(JSStubBasedPsiTreeUtil.forceAllowTreeLoading(owner.getContainingFile(), () -> owner.getInitializer()));
      myContext.finishEvaluationWithStrictness(wasStrict);
    }
    if (owner instanceof JSParameterListElement) {
      addType(JSContextTypeEvaluator.getParameterType((JSParameterListElement)owner, myContext, JSExpectedTypeKind.EXPECTED), owner);
    }
  }

  /**
   * In a for-each loop over a var statement, the owner gets the component type of the collection,
   * e.g. for (const {a} of xs) uses the element type of xs. True means the owner is fully handled.
   */
  private boolean evaluateDestructuringInLoop(JSInitializerOwner owner) {
    final PsiElement parent = owner.getParent();
    if (!(parent instanceof JSVarStatement)) return false;
    final PsiElement grandParent = parent.getParent();
    if (grandParent instanceof JSForInStatement && ((JSForInStatement)grandParent).isForEach()) {
      final JSExpression expression = ((JSForInStatement)grandParent).getCollectionExpression();
      if (expression == null) return false;
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(owner, true);
      addType(new JSIterableComponentTypeImpl(new JSPsiBasedTypeOfType(expression, false), source), owner);
      return true;
    }
    return false;
  }

  /**
   * Accepts an explicit type element, or a var declared in a for-each loop, so that
   * evaluateDestructuringInLoop can still find such owners.
   */
  private static boolean isApplicableTypeDeclaration(JSInitializerOwner e) {
    if (!(e instanceof JSTypeDeclarationOwner)) return false;
    if (((JSTypeDeclarationOwner)e).getTypeElement() != null) return true;
    final PsiElement parent = e.getParent();
    if (!(parent instanceof JSVarStatement)) return false;
    final PsiElement grandParent = parent.getParent();
    return grandParent instanceof JSForInStatement && ((JSForInStatement)grandParent).isForEach();
  }

  /**
   * The base implementation returns the type unchanged.
   */
  protected JSType substituteThisType(@Nullable JSType type, @NotNull JSFieldVariable jsVariable) {
    return type;
  }

  /**
   * Needs AST access. |= makes every prioritized module contribute instead of stopping at the
   * first.
   */
  protected boolean addTypeFromAmdModuleReference(@NotNull JSParameter parameter) {
    boolean result = false;
    if (!myContext.isAstAccessAllowed()) return false;

    JSLiteralExpression amdModuleReference = JSSymbolUtil.getParameterInitializationIfRequireArgument(parameter);

    if (amdModuleReference != null) {
      PsiReference[] references = amdModuleReference.getReferences();
      Collection<PsiElement> modules = JSFileReferencesUtil.getMostPriorityModules(parameter, references);

      for (final PsiElement resolve : modules) {
        result |= addTypeFromAmdModule(amdModuleReference, resolve);
      }
    }
    return result;
  }

  /**
   * A file counts as handled whether or not it has a default AMD module. A module function yields
   * both its evaluated result and an exports namespace.
   */
  private boolean addTypeFromAmdModule(@NotNull JSLiteralExpression amdModuleReference, @NotNull PsiElement resolve) {
    boolean result = false;
    JSFunctionExpression moduleInitializer = null;
    if (resolve instanceof JSFile) {
      final JSFunctionExpression amdModule = JSAmdModulesIndex.findDefaultAmdModule((JSFile)resolve);
      if (amdModule != null) {
        moduleInitializer = amdModule;
      }
      else {
        addTypeFromExternalModuleReferenceResolveResult(resolve);
      }
      result = true;
    }
    else if (resolve instanceof JSFunctionExpression) {
      moduleInitializer = (JSFunctionExpression)resolve;
      final JSType type = JSNamedTypeFactory.createType(JSAmdPsiUtil.unifyModuleName(amdModuleReference),
                                                        JSTypeSourceFactory.createTypeSource(resolve, true),
                                                        JSContext.STATIC);
      addType(type, EXPLICIT_TYPE_MARKER_ELEMENT);
      result = true;
    }

    if (moduleInitializer != null) {
      final JSFunctionExpression finalModuleInitializer = moduleInitializer;
      // The module function's result is evaluated as if the function were called.
      myContext.processWithJSElementToApply(
        JSApplyCallElement.fromContextStubSafe(moduleInitializer),
        () -> addTypeFromResolveResult(finalModuleInitializer)
      );
      final JSNamespace exportsNamespace = JSNamedTypeFactory.createNamespace(
        JSQualifiedNameImpl.create("exports", null),
        JSContext.STATIC, moduleInitializer, true, false, true
      );
      addType(exportsNamespace, moduleInitializer);
    }
    return result;
  }

  @Contract("null->false")
  protected boolean useVariableType(JSType type) {
    return type != null;
  }

  /**
   * Compares original files so that a copy of a file matches its original. Falls back to
   * targetFile when no expression is processed, and is false if neither exists.
   */
  public boolean isFromCurrentFile(@NotNull PsiElement element) {
    PsiElement context = myContext.getProcessedExpression();
    if (context == null) {
      context = myContext.targetFile;
    }
    return context != null && context.getContainingFile().getOriginalFile().isEquivalentTo(element.getContainingFile().getOriginalFile());
  }

  /**
   * Null adds nothing. The stub-only path is taken when the AST must not be loaded but a stub
   * exists.
   */
  public void evaluateTypes(@Nullable JSExpression expression) {
    if (expression == null) {
      return;
    }

    if (!isAstAccessAllowed(expression) && expression instanceof StubBasedPsiElementBase && ((StubBasedPsiElementBase)expression).getStub() != null) {
      doEvaluateTypesStubSafely(expression);
    }
    else if (myContext.isJSElementsToApplyEmpty() && isAstAccessAllowed(expression, true)) {
      final JSTypeEvaluationResult result = getTypeEvaluationResultInContext(expression);
      if (result != null) {
        final List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
        for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
          addTypeEvaluationResultElement(element);
        }
      }
    }
    else {
      processItem(expression, () -> doEvaluateTypes(expression));
    }
  }

  /**
   * Only these four expression kinds are handled from stubs. Any other kind adds no type.
   */
  private void doEvaluateTypesStubSafely(JSExpression expression) {
    if (expression instanceof JSFunction) {
      processFunction((JSFunction) expression);
    }
    else if (expression instanceof JSCallExpression) {
      evaluateCallExpressionTypes((JSCallExpression) expression);
    }
    else if (expression instanceof JSClassExpression) {
      addTypeFromClassExpression((JSClassExpression) expression);
    }
    else if (expression instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)expression, false);
    }
  }

  public void addTypeFromClassExpression(JSClassExpression classExpression) {}

  /**
   * Precondition: the top pending element is an instance context. Only an assert checks this.
   */
  protected void processInstanceContextForClass(@NotNull JSClass jsClass) {
    final JSApplyContextElement peek = myContext.peekJSElementToApply();
    assert peek instanceof JSApplyInstanceContextElement;

    addTypeFromClassCandidate(jsClass);
  }

  /**
   * Order matters. Merged TypeScript elements are tested before the generic implicit element
   * branch, and a class waiting for an instance context before the plain class branch.
   */
  protected void addTypeFromElementResolveResult(@Nullable final PsiElement resolveResult) {
    if (resolveResult instanceof TypeScriptMergedTypeImplicitElement) {
      addTypeFromMergedElementResolveResult((TypeScriptMergedTypeImplicitElement)resolveResult);
    }
    else if (resolveResult instanceof JSImplicitElement) {
      JSImplicitElement implicitElement = (JSImplicitElement)resolveResult;
      addTypeFromImplicitElementResolveResult(implicitElement);
    }
    else if (resolveResult instanceof JSProperty) {
      addTypeFromProperty((JSProperty)resolveResult);
    }
    else if (resolveResult instanceof JSClass && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
      processInstanceContextForClass((JSClass)resolveResult);
    }
    else if (resolveResult instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult);
    }
    else if (resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor() &&
             resolveResult.getContext() instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult.getContext());
    }
    else if (resolveResult instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)resolveResult, false);
    }
    else if (resolveResult instanceof JSDefinitionExpression) {
      JSType parameterType = null;
      final PsiElement resolveResultParent;
      // A definition that is a for-in loop's variable gets the loop variable type. If that yields
      // null, it is treated as an ordinary definition.
      if ((resolveResultParent = resolveResult.getContext()) instanceof JSForInStatement &&
          resolveResult == ((JSForInStatement)resolveResultParent).getVariableExpression()) {
        parameterType = addLoopVariable(myContext.getProcessedExpression(), resolveResult, (JSForInStatement)resolveResultParent);
      }
      if (parameterType == null) {
        addTypeFromDefExpr((JSDefinitionExpression)resolveResult);
      }
    }
    else if (!addTypeFromDialectSpecificElements(resolveResult)) {
        if (resolveResult instanceof JSFunction) {
          processFunction((JSFunction)resolveResult);
        }
        else if (resolveResult instanceof JSNamedElement) {
          final String name = getElementQName((JSNamedElement)resolveResult);
          // A named element without a qualified name adds no type.
          if (name != null) {
            final JSType jsType = JSNamedTypeFactory.createType(name, JSTypeSourceFactory.createTypeSource(resolveResult, false), JSContext.STATIC);
            addType(jsType, resolveResult);
          }
        }
        else if (resolveResult instanceof JSLiteralExpression) {
          addTypeFromLiteralExpression((JSExpression)resolveResult);
        } else if (resolveResult instanceof JsonElement) {
          applyContextAndProcessResolvedElement(resolveResult);
        }
        else if (resolveResult instanceof JSFile) {
          addTypeFromExternalModuleReferenceResolveResult(resolveResult);
        }
    }
  }

}
