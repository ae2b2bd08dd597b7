package com.intellij.lang.javascript.psi.resolve;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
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
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSVariableBaseImpl;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyDestructuringPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyIndexedAccessToDestructuringElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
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
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Predicate;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  protected final JSEvaluateContext myContext;
  /**
   * Placeholder source element passed to addType for types that come from an initializer in
   * TypeScript or from an AMD module name, rather than from a specific declaration.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  /**
   * Matches an owner that carries an explicit type annotation; a type-declaration owner with no
   * type element does not match.
   */
  private static final Predicate<JSInitializerOwner> WITH_TYPE_DECLARATION_PREDICATE =
    e -> e instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)e).getTypeElement() != null;

  @Nullable
  private JSType addTypeFromVariableInitializer(
    @NotNull final JSFieldVariable jsVariable,
    @Nullable JSType variableType
  ) {
    // This may push destructuring steps onto myContext as a side effect, before the initializer is
    // read.
    JSInitializerOwner owner = pushDestructuringContext(jsVariable);
    final JSExpression initializer =
      owner != null ? JSStubBasedPsiTreeUtil.forceAllowTreeLoading(owner.getContainingFile(), owner::getInitializer) : null;
    final JSReferenceExpression expression = myContext.getProcessedExpression();

    // In TypeScript an explicit annotation takes precedence over the initializer and over the loop
    // variable.
    if (DialectDetector.isTypeScript(jsVariable) && owner instanceof JSTypeDeclarationOwner &&
        ((JSTypeDeclarationOwner)owner).getTypeElement() != null) {
      addType(((JSTypeDeclarationOwner)owner).getJSType(), owner);
    }
    else if (initializer != null) {
      // Variables whose initializer is not strict are evaluated non-strictly.
      if (jsVariable instanceof JSVariable && !JSVariableBaseImpl.isStrictVariableInitializer((JSVariable)jsVariable)) {
        myContext.startEvaluationWithStrictness(false);
      }
      addTypeFromInitializer(initializer);
    }
    else if (variableType == null && jsVariable instanceof JSVariable && isForStatementDeclaration((JSVariable)jsVariable)) {

      final PsiElement forOf = JSResolveUtil.findParent(jsVariable);
      variableType = addLoopVariable(expression, jsVariable, (JSForInStatement)forOf);
    }
    return variableType;
  }

  @Nullable
  private JSType processParameterType(@NotNull JSParameter jsVariable, JSType variableType) {
    // The contextual type is looked up only when no type is known yet and the AST may be read.
    if (variableType == null && isAstAccessAllowed(jsVariable)) {
      variableType = JSContextTypeEvaluator.getParameterType(jsVariable, myContext, getContextualExpectedTypeKind());
    }

    // A rest parameter whose type is an element type T is widened to T[]. A parameter already
    // typed as a rest type is unwrapped to its iterable type instead.
    if (jsVariable.isRest()) {
      if (!(variableType instanceof JSRestTypeImpl)) {
        // The type's own source is kept when it points at an element. Otherwise a new source is
        // built from the parameter, recording whether the type was declared explicitly.
        JSTypeSource source = variableType != null && variableType.getSourceElement() != null
                              ? variableType.getSource()
                              : JSTypeSourceFactory.createTypeSource(jsVariable, jsVariable.getTypeDecorator().isExplicitlyDeclared());
        variableType = new JSArrayTypeImpl(variableType, source);
      }
      else {
        variableType = ((JSRestTypeImpl)variableType).getIterableType();
      }
    }
    return substituteThisType(variableType, jsVariable);
  }

  private static boolean isAcceptableInitializerType(@Nullable final JSType variableType) {
    return variableType != null &&
           (!(variableType instanceof JSCodeBasedType) || variableType instanceof JSRequireCallExpressionType ||
            variableType instanceof JSStubBasedExpressionType ||
            variableType instanceof JSApplyIndexedAccessType ||
            variableType instanceof JSReferenceType);
  }

  /**
   * In TypeScript, copies onto myContext the destructuring steps leading to the nearest parent
   * with an explicit type. Otherwise it falls back to the nearest parent with its own initializer.
   * Callers may find myContext's apply stack grown after this call.
   */
  @Nullable
  protected JSInitializerOwner pushDestructuringContext(@NotNull JSFieldVariable jsVariable) {
    JSInitializerOwner result = null;
    if (DialectDetector.isTypeScript(jsVariable)) {
      // A scratch context is used so that nothing lands on myContext unless an annotated parent is
      // actually found.
      JSEvaluateContext context = new JSEvaluateContext(myContext.targetFile);
      JSInitializerOwner initiatorWithTypeDeclaration =
        JSDestructuringUtil.findDestructuringParent(jsVariable, context, WITH_TYPE_DECLARATION_PREDICATE);
      if (WITH_TYPE_DECLARATION_PREDICATE.test(initiatorWithTypeDeclaration)) {
        result = initiatorWithTypeDeclaration;
        // The deque is walked in reverse, and copying stops at the first step that matches
        // myContext's current top. That step is already applied, so it and the steps before it are
        // not pushed a second time.
        Iterator<JSApplyContextElement> iterator = context.getJSElementsToApply().descendingIterator();
        while (iterator.hasNext()) {
          JSApplyContextElement candidate = iterator.next();
          // Re-read on every pass because each push changes the top of the stack.
          JSApplyContextElement currentContextElement = myContext.peekJSElementToApply();
          if ((currentContextElement instanceof JSApplyDestructuringPropertyElement &&
              candidate instanceof JSApplyDestructuringPropertyElement &&
              ((JSApplyDestructuringPropertyElement)currentContextElement).getProperty() ==
              ((JSApplyDestructuringPropertyElement)candidate).getProperty()) ||
              currentContextElement instanceof JSApplyIndexedAccessToDestructuringElement &&
              candidate instanceof JSApplyIndexedAccessToDestructuringElement &&
              ((JSApplyIndexedAccessToDestructuringElement)currentContextElement).getArrayElement() ==
              ((JSApplyIndexedAccessToDestructuringElement)candidate).getArrayElement()) {
            break;
          }
          myContext.pushJSElementToApply(candidate);
        }
      }
    }
    // If no annotated parent was found, this search runs on myContext itself, so any steps it
    // records go straight onto the shared stack.
    return result != null
           ? result
           : JSDestructuringUtil.findDestructuringParent(jsVariable, myContext, JSInitializerOwner::hasOwnInitializer);
  }

  /**
   * True only when the variable sits inside the declaration part of a for-in/for-of header. The
   * strict check excludes the declaration element itself.
   */
  private static boolean isForStatementDeclaration(@NotNull final JSVariable jsVariable) {
    final PsiElement forOfCandidate = JSResolveUtil.findParent(jsVariable);
    return forOfCandidate instanceof JSForInStatement &&
           PsiTreeUtil.isAncestor(((JSForInStatement)forOfCandidate).getVarDeclaration(), jsVariable, true);
  }

  /**
   * Pops until the stack is back to elementsSize. This does nothing if the stack is already that
   * size or smaller.
   */
  protected void restoreEvaluationContextApplingElementsSize(final int elementsSize) {
    while (myContext.getJSElementsToApply().size() > elementsSize) {
      myContext.popJSElementToApply();
    }
  }

  public static @Nullable JSType getTypeFromTypeGuard(
    @NotNull final PsiElement namedElement,
    @Nullable final JSReferenceExpression expression,
    @Nullable final JSType preprocessedType,
    @Nullable PsiElement resolvedElement
  ) {
    return JSDialectSpecificHandlersFactory.forElement(namedElement).getTypeEvaluationHelper().getTypeFromTypeGuard(namedElement, expression, preprocessedType, resolvedElement);
  }

  private void addTypeFromInitializer(@Nullable final JSExpression initializer) {
    if (initializer == null) return;
    if (DialectDetector.isTypeScript(initializer)) {
      JSType expressionType = getExpressionTypeInContext(initializer);
      if (expressionType != null) addType(expressionType, EXPLICIT_TYPE_MARKER_ELEMENT);
    } else {
      // an empty object literal initializer is evaluated non-strictly
      boolean initializerExpressionType = myContext.startEvaluationWithStrictness(!isEmptyJSObjectLiteral(initializer));
      evaluateTypesFromCache(initializer);
      myContext.finishEvaluationWithStrictness(initializerExpressionType);
    }
  }

  /**
   * Only the JavaScript dialect counts; an empty literal in another dialect returns false.
   */
  public static boolean isEmptyJSObjectLiteral(@NotNull final JSExpression initializer) {
    return DialectDetector.isJavaScript(initializer) &&
           initializer instanceof JSObjectLiteralExpression &&
           ((JSObjectLiteralExpression)initializer).isEmpty();
  }

  /**
   * The owner may be a parameter, or a declaration with an initializer, an explicit type, or a
   * place in a for-each header. A loop owner is handled alone. Otherwise the annotation, the
   * initializer and the parameter contributions can all add types.
   */
  private void evaluateDestructuringContainer(@NotNull JSDestructuringContainer destructuringContainer) {
    JSInitializerOwner owner =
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
      // The initializer is evaluated strictly only when the declared type is itself a
      // destructuring type.
      final boolean wasStrict = myContext.startEvaluationWithStrictness(
        owner instanceof JSTypeDeclarationOwner &&
        ((JSTypeDeclarationOwner)owner).getJSType() instanceof JSDestructuringTypeImpl);
      addTypeFromInitializer(JSStubBasedPsiTreeUtil.forceAllowTreeLoading(owner.getContainingFile(), owner::getInitializer));
      myContext.finishEvaluationWithStrictness(wasStrict);
    }
    if (owner instanceof JSParameterListElement) {
      // The first framework handler that returns true supplies the type, and the expected
      // parameter type is then skipped.
      for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
        if (handler.addTypeFromResolveResult(this, myContext, owner)) {
          return;
        }
      }
      addType(JSContextTypeEvaluator.getParameterType((JSParameterListElement)owner, myContext, JSExpectedTypeKind.EXPECTED), owner);
    }
  }

  /**
   * Handles `for (const {a} of xs)`: the type is the component type of the collection's type. It
   * returns false when the collection expression is missing, so the caller goes on to the other
   * sources.
   */
  private boolean evaluateDestructuringInLoop(JSInitializerOwner owner) {
    final PsiElement parent = owner.getParent();
    if (!(parent instanceof JSVarStatement)) return false;
    final PsiElement anchor = parent.getParent();
    if (anchor instanceof JSForInStatement && ((JSForInStatement)anchor).isForEach()) {
      JSExpression expression = ((JSForInStatement)anchor).getCollectionExpression();
      if (expression == null) return false;
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(owner, true);
      addType(new JSIterableComponentTypeImpl(new JSPsiBasedTypeOfType(expression, false), typeSource), owner);
      return true;
    }
    return false;
  }

  /**
   * A declaration without a type element still qualifies when it is the variable of a for-each
   * header.
   */
  private static boolean isApplicableTypeDeclaration(JSInitializerOwner e) {
    if (!(e instanceof JSTypeDeclarationOwner)) return false;
    if (((JSTypeDeclarationOwner)e).getTypeElement() != null) return true;
    final PsiElement anchor = e.getParent();
    if (!(anchor instanceof JSVarStatement)) return false;
    final PsiElement parent = anchor.getParent();
    return parent instanceof JSForInStatement && ((JSForInStatement)parent).isForEach();
  }

  /**
   * Hook that returns the type unchanged here.
   */
  protected JSType substituteThisType(@Nullable JSType type, @NotNull JSFieldVariable jsVariable) {
    return type;
  }

  /**
   * Returns false without AST access. Each highest-priority module resolved from the require
   * argument may add types, and the result is true if any did.
   */
  protected boolean addTypeFromAmdModuleReference(@NotNull final JSParameter parameter) {
    boolean result = false;
    if (!myContext.isAstAccessAllowed()) {
      return false;
    }
    final JSLiteralExpression amdModuleReference = JSSymbolUtil.getParameterInitializationIfRequireArgument(parameter);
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
   * A file contributes its default AMD module function if it has one, or else its external-module
   * result. A function contributes a static named type built from the unified module name. Any
   * other kind of element adds nothing and returns false.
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
        addTypeFromExternalModuleReferenceResolveResult(resolve, true);
      }
      result = true;
    }
    else if (resolve instanceof JSFunctionExpression) {
      moduleInitializer = (JSFunctionExpression)resolve;
      final JSType typeFromRequire =
        JSNamedTypeFactory.createType(JSAmdPsiUtil.unifyModuleName(amdModuleReference),
                                      JSTypeSourceFactory.createTypeSource(resolve, true), JSContext.STATIC);

      addType(typeFromRequire, EXPLICIT_TYPE_MARKER_ELEMENT);
      result = true;
    }

    if (moduleInitializer != null) {
      // A final copy is needed because moduleInitializer is reassigned above and so cannot be
      // captured by the lambda.
      final JSFunctionExpression finalModuleInitializer = moduleInitializer;
      // The module function's result is evaluated as though the function were called.
      myContext.processWithJSElementToApply(JSApplyCallElement.fromContextStubSafe(moduleInitializer), () -> {
        addTypeFromResolveResult(finalModuleInitializer);
      });

      // The function's exports object is added as a static namespace named "exports".
      final JSNamespace typeFromExports =
        JSNamedTypeFactory
          .createNamespace(JSQualifiedNameImpl.create("exports", null), JSContext.STATIC, moduleInitializer,
                           true, false, true);
      addType(typeFromExports, moduleInitializer);
    }
    return result;
  }

  @Contract("null->false")
  protected boolean useVariableType(final JSType variableType) {
    return variableType != null;
  }

  /**
   * Original files are compared so that a non-physical copy counts as its source file. When there
   * is no processed expression, the target file is used. The result is false if neither is set or
   * the element has no file.
   */
  public boolean isFromCurrentFile(@NotNull final PsiElement element) {
    PsiElement context = myContext.getProcessedExpression();
    if (context == null) {
      context = myContext.targetFile;
    }
    if (context == null) return false;
    final PsiFile contextOriginalFile = context.getContainingFile().getOriginalFile();
    final PsiFile elementFile = element.getContainingFile();
    if (elementFile == null) return false;
    return contextOriginalFile.isEquivalentTo(elementFile.getOriginalFile());
  }

  public void evaluateTypes(final @Nullable JSExpression expression) {
    if (expression == null) return;

    // Without AST access, only elements that have a stub are evaluated stub-safely. Elements
    // without a stub fall through to the paths below.
    if (!isAstAccessAllowed(expression)) {
      if (expression instanceof StubBasedPsiElementBase && ((StubBasedPsiElementBase)expression).getStub() != null) {
        doEvaluateTypesStubSafely(expression);
        return;
      }
    }

    // The cache is used only when no context elements are pending, since cached results ignore
    // that stack.
    if (myContext.isJSElementsToApplyEmpty() && isAstAccessAllowed(expression, true)) {
      evaluateTypesFromCache(expression);
      return;
    }

    processItem(expression, () -> doEvaluateTypes(expression));
  }

  /**
   * A missing cache entry adds nothing.
   */
  private void evaluateTypesFromCache(final @NotNull PsiElement expression) {
    final JSTypeEvaluationResult fromCache = getTypeEvaluationResultInContext(expression);
    if (fromCache != null) {
      for (final JSTypeEvaluationResult.JSTypeEvaluationResultElement value : fromCache.getResults()) {
        addTypeEvaluationResultElement(value);
      }
    }
  }

  /**
   * Only functions, calls, class expressions and object literals are handled; any other expression
   * adds no type.
   */
  private void doEvaluateTypesStubSafely(final JSExpression expression) {
    if (expression instanceof JSFunction) {
      processFunction((JSFunction)expression);
    }
    else if (expression instanceof JSCallExpression) {
      evaluateCallExpressionTypes((JSCallExpression)expression);
    }
    else if (expression instanceof JSClassExpression) {
      addTypeFromClassExpression((JSClassExpression)expression);

    }
    else if (expression instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)expression, false);
    }
  }

  /**
   * Empty in this class, so class expressions add no type here.
   */
  public void addTypeFromClassExpression(final JSClassExpression classExpression) {
  }

  protected void processInstanceContextForClass(@NotNull final JSClass jsClass) {
    final JSApplyContextElement peek = myContext.peekJSElementToApply();
    // The caller must have pushed an instance context first. This is checked only when assertions
    // are enabled.
    assert (peek instanceof JSApplyInstanceContextElement);

    addTypeFromClassCandidate(jsClass);
  }
}
