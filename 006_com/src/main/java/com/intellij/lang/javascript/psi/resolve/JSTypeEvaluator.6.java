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
import com.intellij.lang.javascript.psi.resolve.context.JSApplyIndexedAccessToDestructuringElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMergedTypeImplicitElement;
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
  /**
   * Passed to addType in place of a real element when a type is recorded from a TypeScript
   * initializer or from an AMD module name.
   */
  protected final static PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;
  protected final JSEvaluateContext myContext;

  /**
   * True only for declaration owners that carry a type element. A null owner fails the instanceof
   * test, so test(null) is false.
   */
  private static final Predicate<JSInitializerOwner> WITH_TYPE_DECLARATION_PREDICATE =
    e -> e instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)e).getTypeElement() != null;

  @Nullable
  private JSType processParameterType(@NotNull JSParameter jsVariable, JSType varType) {
    // Without a declared type, the type is taken from the surrounding context, such as the
    // callback signature the function is passed to. This needs AST access.
    if (varType == null && isAstAccessAllowed(jsVariable)) {
      varType = JSContextTypeEvaluator.getParameterType(jsVariable, myContext, getContextualExpectedTypeKind());
    }
    // A rest parameter's declared type describes one element. Anything that is not already a rest
    // type is wrapped into an array, and even a null varType yields an array type. A rest type is
    // unwrapped to its iterable type instead.
    if (jsVariable.isRest()) {
      if (!(varType instanceof JSRestTypeImpl)) {
        // Reuse the declared type's source only when it points at an element. Otherwise the source
        // is built from the parameter, marked explicit or not by its type decorator.
        JSTypeSource source = varType != null && varType.getSourceElement() != null
                              ? varType.getSource()
                              : JSTypeSourceFactory.createTypeSource(jsVariable, jsVariable.getTypeDecorator().isExplicitlyDeclared());
        varType = new JSArrayTypeImpl(varType, source);
      }
      else {
        varType = ((JSRestTypeImpl)varType).getIterableType();
      }
    }
    return substituteThisType(varType, jsVariable);
  }

  /**
   * Null is rejected. Any type that is not code-based passes, and of the code-based ones only
   * these four kinds pass.
   */
  private static boolean isAcceptableInitializerType(@Nullable JSType type) {
     return type != null && (
       !(type instanceof JSCodeBasedType) || (
         (
           type instanceof JSRequireCallExpressionType ||
           type instanceof JSStubBasedExpressionType ||
           type instanceof JSApplyIndexedAccessType ||
           type instanceof JSReferenceType
         )
       )
     );
  }

  /**
   * Returns the initializer owner that the destructured variable takes its type from. This may
   * push destructuring elements onto myContext, and callers can undo that with
   * restoreEvaluationContextApplingElementsSize.
   */
  @Nullable
  protected JSInitializerOwner pushDestructuringContext(@NotNull JSFieldVariable jsVariable) {
    JSInitializerOwner initializer = null;
    if (DialectDetector.isTypeScript(jsVariable)) {
      // The search runs in a fresh context, so probing for a typed parent does not push anything
      // onto myContext.
      final JSEvaluateContext typeScriptContext = new JSEvaluateContext(myContext.targetFile);
      JSInitializerOwner parent = JSDestructuringUtil.findDestructuringParent(jsVariable, typeScriptContext,
                                                                              WITH_TYPE_DECLARATION_PREDICATE);
      if (WITH_TYPE_DECLARATION_PREDICATE.test(parent)) {
        initializer = parent;
        // We have an assumption that we arrived here from destructuring declaration,
        // so we pick up destructuring-relevant elements from typeScriptContext and
        // push it to our context
        final Iterator<JSApplyContextElement> jsElementIterator = typeScriptContext.getJSElementsToApply().descendingIterator();
        // Elements are copied in reverse iteration order. Copying stops at the first one whose
        // property or array element (compared by identity) is already on top of myContext, so an
        // entry already applied is never pushed twice.
        while (jsElementIterator.hasNext()) {
          final JSApplyContextElement applyTypeScriptElement = jsElementIterator.next();
          final JSApplyContextElement topCurrent = myContext.peekJSElementToApply();
          if (topCurrent instanceof JSApplyDestructuringPropertyElement &&
              applyTypeScriptElement instanceof JSApplyDestructuringPropertyElement &&
              ((JSApplyDestructuringPropertyElement)topCurrent).getProperty() ==
              ((JSApplyDestructuringPropertyElement)applyTypeScriptElement).getProperty() ||

              topCurrent instanceof JSApplyIndexedAccessToDestructuringElement &&
              applyTypeScriptElement instanceof JSApplyIndexedAccessToDestructuringElement &&
              ((JSApplyIndexedAccessToDestructuringElement)topCurrent).getArrayElement() ==
              ((JSApplyIndexedAccessToDestructuringElement)applyTypeScriptElement).getArrayElement()
          ) {
            // full match
            break;
          }
          myContext.pushJSElementToApply(applyTypeScriptElement);
        }
      }
    }
    if (initializer != null) {
      return initializer;
    }
    // Fallback when not TypeScript or when no parent with a type declaration exists: the nearest
    // destructuring parent that has its own initializer, searched in myContext.
    return JSDestructuringUtil.findDestructuringParent(jsVariable,
                                                       myContext,
                                                       JSInitializerOwner::hasOwnInitializer);
  }

  private static boolean isForStatementDeclaration(@NotNull JSVariable jsVariable) {
    final PsiElement forOfCandidate = JSResolveUtil.findParent(jsVariable);
    // Strict ancestry excludes the declaration itself. Only variables declared inside the loop's
    // variable declaration count.
    return forOfCandidate instanceof JSForInStatement &&
           PsiTreeUtil.isAncestor(((JSForInStatement)forOfCandidate).getVarDeclaration(), jsVariable, true);
  }

  /**
   * Pops until the stack has at most size elements. A size at or above the current one leaves it
   * unchanged.
   */
  protected void restoreEvaluationContextApplingElementsSize(final int size) {
    while (myContext.getJSElementsToApply().size() > size) {
      myContext.popJSElementToApply();
    }
  }

  @Nullable
  public static JSType getTypeFromTypeGuard(@NotNull PsiElement typedElement,
                                            @Nullable JSReferenceExpression referenceExpression,
                                            @Nullable JSType preprocessedType,
                                            @Nullable PsiElement originalElement) {
    // The behaviour depends on the dialect of typedElement.
    return JSDialectSpecificHandlersFactory.forElement(typedElement).getTypeEvaluationHelper()
      .getTypeFromTypeGuard(typedElement, referenceExpression, preprocessedType, originalElement);
  }

  private void addTypeFromInitializer(@Nullable JSExpression initializer) {
    if (initializer == null) return;

    if (DialectDetector.isTypeScript(initializer)) {
      // In TypeScript the initializer's type is taken as a whole and recorded as explicit.
      final JSType qualifierType = getExpressionTypeInContext(initializer);
      if (qualifierType != null) {
        addType(qualifierType, EXPLICIT_TYPE_MARKER_ELEMENT);
      }
    }
    else {
      // Evaluation is strict unless the initializer is an empty JavaScript object literal, as in
      // var x = {}. The previous strictness is restored right after.
      boolean wasStrict = myContext.startEvaluationWithStrictness(!isEmptyJSObjectLiteral(initializer));
      evaluateTypesFromCache(initializer);
      myContext.finishEvaluationWithStrictness(wasStrict);
    }
  }

  private static boolean isEmptyJSObjectLiteral(@NotNull JSExpression initializer) {
    return DialectDetector.isJavaScript(initializer) &&
           initializer instanceof JSObjectLiteralExpression &&
           ((JSObjectLiteralExpression)initializer).isEmpty();
  }

  /**
   * The parent may have an initializer, a type declaration, a for-each loop declaration, or be a
   * parameter. Apart from the loop case, which returns early, several of the steps below can each
   * add a type.
   */
  private void evaluateDestructuringContainer(@NotNull JSDestructuringContainer destructuringContainer) {
    final JSInitializerOwner destructuringParent =
      JSDestructuringUtil.findDestructuringParent(destructuringContainer, myContext,
                                                  e -> e.hasOwnInitializer() ||
                                                       isApplicableTypeDeclaration(e) ||
                                                       e instanceof JSParameterListElement
      );
    if (destructuringParent == null) {
      return;
    }

    if (evaluateDestructuringInLoop(destructuringParent)) {
      return;
    }

    if (WITH_TYPE_DECLARATION_PREDICATE.test(destructuringParent)) {
      addType(((JSTypeDeclarationOwner)destructuringParent).getJSType(), destructuringParent);
    }

    if (destructuringParent.hasOwnInitializer()) {
      // Initializer types are evaluated strictly only when the declared type is a destructuring
      // type.
      boolean wasStrict = myContext.startEvaluationWithStrictness(
        destructuringParent instanceof JSTypeDeclarationOwner
        && ((JSTypeDeclarationOwner) destructuringParent).getJSType()
        instanceof JSDestructuringTypeImpl
      );
      // The initializer is read with tree loading forced, even when the file would otherwise be
      // read from stubs.
      addTypeFromInitializer(JSStubBasedPsiTreeUtil.forceAllowTreeLoading(destructuringParent.getContainingFile(), destructuringParent::getInitializer));
      myContext.finishEvaluationWithStrictness(wasStrict);
    }

    if (destructuringParent instanceof JSParameterListElement) {
      addType(JSContextTypeEvaluator.getParameterType(((JSParameterListElement)destructuringParent), myContext, JSExpectedTypeKind.EXPECTED),
              destructuringParent);
    }
  }

  /**
   * Handles only a destructuring declared in the var statement of a for-each loop. The type is the
   * iterable component of the collection's type. It returns false when there is no collection
   * expression, so the caller goes on to the other sources.
   */
  private boolean evaluateDestructuringInLoop(JSInitializerOwner destructuringParent) {
    final PsiElement parent = destructuringParent.getParent();
    if (!(parent instanceof JSVarStatement)) return false;

    final PsiElement grand = parent.getParent();
    if (grand instanceof JSForInStatement && ((JSForInStatement)grand).isForEach()) {
      final JSExpression collectionExpression = ((JSForInStatement)grand).getCollectionExpression();
      if (collectionExpression == null) return false;
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(destructuringParent, true);

      addType(new JSIterableComponentTypeImpl(new JSPsiBasedTypeOfType(collectionExpression, false), source), destructuringParent);
      return true;
    }
    return false;
  }

  private static boolean isApplicableTypeDeclaration(JSInitializerOwner e) {
    if (!(e instanceof JSTypeDeclarationOwner)) return false;
    // Besides an explicit type element, a declaration in a for-each loop's var statement also
    // counts, because its type comes from the collection.
    if (((JSTypeDeclarationOwner)e).getTypeElement() != null) return true;
    final PsiElement parent1 = e.getParent();
    if (!(parent1 instanceof JSVarStatement)) return false;
    final PsiElement parent = parent1.getParent();
    return parent instanceof JSForInStatement && ((JSForInStatement)parent).isForEach();
  }

  protected JSType substituteThisType(@Nullable JSType varType, @NotNull JSFieldVariable jsVariable) {
    // The base version returns the type unchanged.
    return varType;
  }

  // return true if type source found via module reference
  protected boolean addTypeFromAmdModuleReference(@NotNull final JSParameter parameter) {
    boolean result = false;
    // Resolving the module needs AST access, so without it no type is added.
    if (!myContext.isAstAccessAllowed()) return false;
    JSLiteralExpression literalFromJsParameter = JSSymbolUtil.getParameterInitializationIfRequireArgument(parameter);
    if (literalFromJsParameter != null) {
      PsiReference[] references = literalFromJsParameter.getReferences();
      final Collection<PsiElement> mostPriorityModules = JSFileReferencesUtil.getMostPriorityModules(parameter, references);
      for (PsiElement resolve : mostPriorityModules) {
        // |= keeps going through every module rather than stopping at the first one that yields a
        // type.
        result |= addTypeFromAmdModule(literalFromJsParameter, resolve);
      }
    }

    return result;
  }

  private boolean addTypeFromAmdModule(@NotNull JSLiteralExpression literalFromJsParameter, @NotNull PsiElement resolve) {
    boolean result = false;
    JSFunctionExpression moduleInitializer = null;
    // For a file, the default AMD module function is used if there is one. Otherwise the file is
    // treated as an external module. Either way the result is true, while any other kind of
    // element gives false.
    if (resolve instanceof JSFile) {
      final JSFunctionExpression defaultAmdModule = JSAmdModulesIndex.findDefaultAmdModule(((JSFile)resolve));
      if (defaultAmdModule != null) {
        moduleInitializer = defaultAmdModule;
      }
      else {
        addTypeFromExternalModuleReferenceResolveResult(resolve);
      }
      result = true;
    }
    else if (resolve instanceof JSFunctionExpression) {
      moduleInitializer = (JSFunctionExpression)resolve;

      // A function module is also recorded as a static named type built from the unified module
      // name in the literal.
      final JSType type = JSNamedTypeFactory.createType(JSAmdPsiUtil.unifyModuleName(literalFromJsParameter),
                                                        JSTypeSourceFactory.createTypeSource(resolve, true), JSContext.STATIC);
      addType(type, EXPLICIT_TYPE_MARKER_ELEMENT);
      result = true;
    }
    if (moduleInitializer != null) {
      final JSFunctionExpression finalModuleInitializer = moduleInitializer;
      // The module function is resolved with a call element applied, so its result is what counts
      // rather than the function itself.
      myContext.processWithJSElementToApply(JSApplyCallElement.fromContextStubSafe(moduleInitializer), () -> {
        addTypeFromResolveResult(finalModuleInitializer);
      });

      // "exports.x = y;" cases
      final JSNamespace exportsNamespace = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create("exports", null), JSContext.STATIC,
                                                                              moduleInitializer,
                                                                              true, false, true);
      addType(exportsNamespace, moduleInitializer);
    }
    return result;
  }

  @Contract("null->false")
  protected boolean useVariableType(JSType type) {
    return type != null;
  }

  public boolean isFromCurrentFile(@NotNull PsiElement resolve) {
    PsiElement context = myContext.getProcessedExpression();
    if (context == null) {
      context = myContext.targetFile;
    }
    // Original files are compared, so a copy of the file still matches. The check falls back to
    // targetFile when no expression is being processed, and is false when both are null.
    return context != null && context.getContainingFile().getOriginalFile().isEquivalentTo(resolve.getContainingFile().getOriginalFile());
  }

  public void evaluateTypes(@Nullable final JSExpression expression) {
    if (expression == null) return;

    // Without AST access, a stubbed expression goes through the stub-safe path. There only
    // functions, calls, class expressions and object literals add a type.
    if (!isAstAccessAllowed(expression) && expression instanceof StubBasedPsiElementBase &&
        ((StubBasedPsiElementBase)expression).getStub() != null) {
      doEvaluateTypesStubSafely(expression);
      return;
    }

    // The cache is used only while no context elements are pending, since cached results do not
    // reflect applied elements.
    if (myContext.isJSElementsToApplyEmpty() && isAstAccessAllowed(expression, true)) {
      evaluateTypesFromCache(expression);
    } else {
      processItem(expression, () -> doEvaluateTypes(expression));
    }
  }

  private void evaluateTypesFromCache(@NotNull final JSExpression expression) {
    JSTypeEvaluationResult evaluationResult = getTypeEvaluationResultInContext(expression);
    // A null cached result adds nothing.
    if (evaluationResult != null) {
      final List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = evaluationResult.getResults();
      for (JSTypeEvaluationResult.JSTypeEvaluationResultElement resultElement : results) {
        addTypeEvaluationResultElement(resultElement);
      }
    }
  }

  private void doEvaluateTypesStubSafely(JSExpression expression) {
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
   * This does nothing here, so class expressions add no type unless this is overridden.
   */
  public void addTypeFromClassExpression(JSClassExpression classExpression) {
  }

  protected void processInstanceContextForClass(@NotNull JSClass jsClass) {
    JSApplyContextElement peek = myContext.peekJSElementToApply();
    // The caller must have put an instance-context element on top. addTypeFromElementResolveResult
    // checks this before calling.
    assert peek instanceof JSApplyInstanceContextElement;
    addTypeFromClassCandidate(jsClass);
  }

  protected void addTypeFromElementResolveResult(@Nullable PsiElement resolveResult) {
    // Branch order matters. A merged element that is also a JSImplicitElement must take the first
    // branch, and a class under an instance context must be caught before the plain class branch.
    if (resolveResult instanceof TypeScriptMergedTypeImplicitElement) {
      addTypeFromMergedElementResolveResult((TypeScriptMergedTypeImplicitElement) resolveResult);
    } else if (resolveResult instanceof JSImplicitElement) {
      final JSImplicitElement implicitElement = (JSImplicitElement)resolveResult;

      addTypeFromImplicitElementResolveResult(implicitElement);
    } else if (resolveResult instanceof JSProperty) {
      addTypeFromProperty((JSProperty) resolveResult);
    } else if (resolveResult instanceof JSClass && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
      processInstanceContextForClass((JSClass) resolveResult);
    } else if (resolveResult instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult);
    } else if (resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor() &&
               resolveResult.getContext() instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult.getContext());
    } else if (resolveResult instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)resolveResult, false);
    } else if (resolveResult instanceof JSDefinitionExpression) {
      JSType type = null;
      PsiElement resolveResultParent;
      // The loop variable of a for-in statement gets its type from the loop. When that yields
      // nothing, it falls back to the definition expression.
      if ((resolveResultParent = resolveResult.getContext()) instanceof JSForInStatement && resolveResult == ((JSForInStatement)resolveResultParent).getVariableExpression()) {
        type = addLoopVariable(myContext.getProcessedExpression(), resolveResult, (JSForInStatement)resolveResultParent);
      }
      if (type == null) {
        addTypeFromDefExpr((JSDefinitionExpression)resolveResult);
      }
    } else if (!addTypeFromDialectSpecificElements(resolveResult)) {
        if (resolveResult instanceof JSFunction) {
          processFunction((JSFunction)resolveResult);
        }
        else if (resolveResult instanceof JSNamedElement) {
          final String name = getElementQName((JSNamedElement)resolveResult);
          if (name != null) {
            JSType jsType = JSNamedTypeFactory.createType(name,
                                                          JSTypeSourceFactory.createTypeSource(resolveResult, false), JSContext.STATIC);
            addType(jsType, resolveResult);
          }
        } else if (resolveResult instanceof JSLiteralExpression) {
          addTypeFromLiteralExpression((JSExpression)resolveResult);
        } else if (resolveResult instanceof JsonElement) {
          applyContextAndProcessResolvedElement(resolveResult);
        } else if (resolveResult instanceof JSFile) {
          addTypeFromExternalModuleReferenceResolveResult(resolveResult);
        }
      }
  }
}
