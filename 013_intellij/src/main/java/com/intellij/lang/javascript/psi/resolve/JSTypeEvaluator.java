/*
 * Works out the types of JavaScript, TypeScript and ActionScript expressions and of the elements
 * they resolve to, and passes each type, namespace or resolved element it finds to a
 * JSTypeProcessor. The static entry points build a dialect-specific evaluator around a fresh
 * JSEvaluateContext. doEvaluateTypes then branches on the kind of expression, and reference
 * expressions go on through their resolve results to variables, properties, functions, classes,
 * module files and definitions. The context holds a stack of pending apply elements (call, new,
 * property, index, static, promise unwrap). applyContextAndProcess and
 * applyContextAndProcessNamespace pop these, apply them to each found type and push them back, so
 * every step has to leave the stack as it found it. A per-thread recursion guard keyed by element
 * and evaluation place breaks cycles, and expression results are cached per expression until the
 * next PSI change.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.TypeScriptLiteralKeyUtil;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.frameworks.gcl.JSGclModuleReference;
import com.intellij.lang.javascript.frameworks.gcl.JSGclReferenceContributor;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSImplicitElementsIndex;
import com.intellij.lang.javascript.index.JSIndexContent;
import com.intellij.lang.javascript.index.JSNamespaceEvaluationResult;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSContextTypeEvaluator;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNamespaceImpl;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSSymbolNamespace;
import com.intellij.lang.javascript.psi.JSSymbolNamespaceImpl;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyIndexedAccessElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyStaticContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSUnwrapPromiseTypeElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMergedTypeImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElementWithBackingItem;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSDestructuringTypeImpl;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSForInStringType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSReferenceType;
import com.intellij.lang.javascript.psi.types.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The protected methods with empty, false-returning or pass-through bodies
 * (evaluateDialectSpecificTypes, addTypeFromDialectSpecificElements, addTypeFromClassCandidate,
 * substituteThisType, modifyTypeForEnumType, useVariableType and others) are the points where an
 * evaluator returned by JSDialectSpecificHandlersFactory.newTypeEvaluator can override behaviour.
 */
public class JSTypeEvaluator {
  /**
   * Passed as the source in place of a real element when a type comes from an explicit
   * declaration, a type guard, an AMD module name or a doc namespace tag; it is the platform's
   * null-PSI sentinel, so processors can recognise it by identity.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  /**
   * Holds at most one guard per thread. The outermost processWithEvaluationGuard creates it and
   * clears it on return, so all nested evaluations on one thread share a single set of in-progress
   * (element, place) pairs, and other threads never see that set.
   */
  private static final ThreadLocal<JSRecursionGuard> recursionGuardHolder = new ThreadLocal<>();

  /**
   * Read by shouldSkipProcessing: a reference with 19 resolve results is still evaluated, while
   * one with 20 or more is skipped unless the results form a TypeScript declaration merge.
   */
  public static final int MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE = 20;

  /**
   * Mutable state shared by every method of one evaluator: the processed expression, the guessed
   * flag, the current source and the apply-element stack. Many methods save these values before
   * nested work and restore them afterwards, and a missed restore would leak into sibling resolve
   * results.
   */
  protected final JSEvaluateContext myContext;

  /**
   * Receives every type, namespace, resolved element and unknown element. When it is a
   * ResolveProcessor, evaluateTypes skips the expression cache, and the array-literal and
   * indexed-access paths do extra element-level work.
   */
  protected final JSTypeProcessor myTypeProcessor;

  /**
   * Instances are created only through the dialect factory, both in
   * evaluateExpressionOrElementTypes and in the cache provider, and each gets a fresh context.
   */
  protected JSTypeEvaluator(final JSEvaluateContext context, final JSTypeProcessor processor) {
    myContext = context;
    myTypeProcessor = processor;
  }

  /**
   * Runs under the FORCE_EVALUATE_TYPE place, which the recursion guard tracks apart from DEFAULT,
   * so this can run even while the same expression is already being evaluated at DEFAULT. The
   * simple processor is built with the target element. Returns null when nothing was collected.
   */
  @Nullable
  public static JSType forceEvaluateType(@NotNull PsiElement target, @NotNull JSExpression expr, @NotNull PsiFile targetFile) {
    JSTypeEvaluationProcessor typeProcessor = new JSTypeFromResolveResultProcessor(new JSSimpleTypeProcessor(target));
    evaluateTypes(expr, targetFile, typeProcessor, JSEvaluateContext.JSEvaluationPlace.FORCE_EVALUATE_TYPE);

    JSTypeEvaluationResult result = typeProcessor.getResult();
    return result != null ? result.getType() : null;
  }

  /**
   * Uses the expression's own file as the target file and the DEFAULT place.
   */
  public static void evaluateTypes(@NotNull  JSExpression expr, @NotNull  JSTypeProcessor typeProcessor) {
    evaluateTypes(expr, expr.getContainingFile(), typeProcessor, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
  }

  public static void evaluateTypes(@NotNull  JSExpression expr, @NotNull  PsiFile targetFile,
                                          @NotNull  JSTypeProcessor typeProcessor) {
    evaluateTypes(expr, targetFile, typeProcessor, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
  }

  public static void evaluateTypes(@NotNull  JSExpression expr, @NotNull  PsiFile targetFile,
                                            @NotNull  JSTypeProcessor typeProcessor, @NotNull  JSEvaluateContext.JSEvaluationPlace place) {
    evaluateExpressionOrElementTypes(targetFile, typeProcessor, expr, place);
  }

  /**
   * An expression is evaluated as such. A destructuring container is typed from its owning
   * declaration or parameter. Any other element is handled as a resolve result with no earlier
   * type found. Each call builds a new context, so no apply elements or flags carry over from a
   * caller.
   */
  public static void evaluateExpressionOrElementTypes(@NotNull  PsiFile targetFile,
                                                                  @NotNull  JSTypeProcessor typeProcessor,
                                                                  @NotNull  PsiElement element,
                                                                  @NotNull  JSEvaluateContext.JSEvaluationPlace place) {
    JSTypeEvaluator typeEvaluator =
      JSDialectSpecificHandlersFactory.forElement(targetFile).newTypeEvaluator(new JSEvaluateContext(targetFile), typeProcessor);
    if (element instanceof JSExpression) typeEvaluator.evaluateTypes((JSExpression)element, place);
    else if (element instanceof JSDestructuringContainer) typeEvaluator.evaluateDestructuringContainer((JSDestructuringContainer)element);
    else typeEvaluator.addTypeFromResolveResult(element, false);
  }

  @Nullable
  public static JSTypeEvaluationResult getExpressionType(@NotNull  JSExpression expression) {
    // If this expression is already being evaluated at DEFAULT on this thread, returns null
    // without touching the cache, which keeps the cache provider below from re-entering itself
    // through a cycle such as a variable whose initializer refers to the variable.
    if (!canProcessWithEvaluationGuard(expression, JSEvaluateContext.JSEvaluationPlace.DEFAULT)) return null;
    // The trailing expression argument is the parameter handed to CACHE_PROVIDER_EXPRESSION_TYPE,
    // and false means the value is not tracked for changes outside the PSI.
    return CachedValuesManager.getManager(expression.getProject()).getParameterizedCachedValue(
      expression, CACHE_KEY_EXPRESSION_TYPE, CACHE_PROVIDER_EXPRESSION_TYPE, false, expression);
  }

  /**
   * Unlike getExpressionType, this is not cached and does not check the guard itself. Any element
   * type is accepted and routed by evaluateExpressionOrElementTypes.
   */
  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element) {
    PsiFile targetFile = element.getContainingFile();
    JSTypeEvaluationProcessor typeProcessor = new JSTypeFromResolveResultProcessor(new JSSimpleTypeProcessor());
    evaluateExpressionOrElementTypes(targetFile, typeProcessor, element, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
    return typeProcessor.getResult();
  }

  /**
   * Replays one element of a cached result under the evaluation context stored with it. A type
   * wins over a namespace, and with neither the stored source is processed again as a resolved
   * element, so an element holding none of the three fails the assertion.
   */
  private void addTypeEvaluationResultElement(@NotNull  JSTypeEvaluationResult.JSTypeEvaluationResultElement element) {
    JSType type = element.getType();
    JSSymbolNamespace namespace = element.getNamespace();
    PsiElement source = element.getSource();
    myContext.withCombinedContext(element.getEvaluationContext(), () -> {
      if (type != null) applyContextAndProcess(type, myContext, source, myTypeProcessor);
      else if (namespace != null) applyContextAndProcessNamespace(namespace, myContext, source, myTypeProcessor);
      else {
        assert source != null;
        applyContextAndProcessResolvedElement(source);
      }
    });
  }

  public void addType(@Nullable JSType type, @Nullable PsiElement source) {
    // A null type is ignored without marking anything unknown.
    if (type == null) return;

    // A require-call type is replaced by the modules it names. Each module is evaluated under the
    // EXTERNAL_MODULE_FROM_TYPE guard, and the type itself is dropped once at least one module
    // resolves. With no scope, or when no module resolves, it falls through and is processed like
    // any other type.
    if (type instanceof JSRequireCallExpressionType) {
      String referencedModule = ((JSRequireCallExpressionType)type).getReferencedModule();
      PsiFile scope = ((JSRequireCallExpressionType)type).getScope();

      if (scope != null) {
        Collection<PsiElement> elements = JSFileReferencesUtil.resolveModuleReference(scope, referencedModule);
        if (!elements.isEmpty()) {
          for(PsiElement element:elements) {
            processWithEvaluationGuard(
              element,
              JSEvaluateContext.JSEvaluationPlace.EXTERNAL_MODULE_FROM_TYPE,e-> addTypeFromExternalModuleReferenceResolveResult(e)
            );
          }
          return;
        }
      }
    } else if (type instanceof JSReferenceType) {
      // A reference type with a source element is turned into a local static namespace named by
      // the referenced name, evaluated under the DEFAULT guard, and the type itself is not passed
      // on.
      final PsiElement sourceElement = type.getSource().getSourceElement();
      if (sourceElement != null) {
        final String referencedName = ((JSReferenceType)type).getReferencedName();
        processItem(
            sourceElement, JSEvaluateContext.JSEvaluationPlace.DEFAULT,
            e -> addNamespace(new JSNamespaceImpl(JSQualifiedNameImpl.create(referencedName, null), JSContext.STATIC, false, true),e));

        return;
      }
    }

    // Modules named in a JSDoc type are evaluated as well, and then the type is processed anyway.
    // Only JS files among them are used.
    final Collection<PsiFile> referencedJSDocModules = CommonJSUtil.resolveJSDocCommentModules(type);
    for(PsiFile module:referencedJSDocModules) {
      if (module instanceof JSFile) {
        processWithEvaluationGuard(
          (JSFile)module,
          JSEvaluateContext.JSEvaluationPlace.EXTERNAL_MODULE_FROM_TYPE,
          m -> addTypeFromExternalModuleReferenceResolveResult(m)
        );
      }
    }

    applyContextAndProcess(type, myContext, source, myTypeProcessor);
  }

  /**
   * Generic arguments are evaluated against the expression being processed. If apply elements are
   * pending, the top one is popped and used to turn the type into a new one: a call's return type,
   * a destructured property or element, an instance or static view, or a promise's component. That
   * new type recurses with the rest of the stack, and the element is pushed back. The processor
   * receives a type only once the stack is empty.
   */
  public static void applyContextAndProcess(
    @NotNull JSType _type,
    @NotNull  JSEvaluateContext context,
    @Nullable PsiElement source,
    @NotNull  JSTypeProcessor processor)
  {
    JSType type = _type;
    if (type instanceof JSEvaluableType) type = type.substitute();

    type = JSDialectSpecificHandlersFactory.forElement(context.getProcessedExpression())
      .getGenericTypeEvaluator().evaluateGenerics(type, context.getProcessedExpression(), null);
    if (!context.isJSElementsToApplyEmpty()) {
      JSApplyContextElement pop = context.popJSElementToApply();
      if (pop instanceof JSApplyCallElement) {
        // When the called type has no return type, an any type is used so the rest of the chain
        // still produces a result. The source is dropped because the returned value is not the
        // callee element.
        JSType returnType = JSTypeUtils.tryGetReturnType(type, (JSApplyCallElement)pop);
        if (returnType == null) returnType = JSAnyType.get(((JSApplyCallElement)pop).getMethodExpression(), false);
        applyContextAndProcess(returnType, context, null, processor);
      }
      else if (pop instanceof JSApplyPropertyElement) {
        JSApplyContextUtil.processDestructuringProperty((JSApplyPropertyElement)pop, type,
                                                        (newType, element) -> applyContextAndProcess(newType, context, element, processor));
      }
      else if (pop instanceof JSApplyIndexedAccessElement) {
        JSApplyContextUtil.processDestructuringArray((JSApplyIndexedAccessElement)pop, type,
                                                     elementType -> applyContextAndProcess(elementType, context, null, processor));
      }
      else if (pop instanceof JSApplyInstanceContextElement) {
        // A real new expression takes the construct return type when one exists. Otherwise a named
        // type is switched to instance context. A named type that is already in instance context,
        // or any other kind of type, yields nothing in this branch.
        final JSNewExpression newExpression = ((JSApplyInstanceContextElement)pop).getNewExpression();
        boolean processed = false;
        if (newExpression != null) {
          JSType returnType = JSTypeUtils.tryGetReturnType(type, (JSApplyInstanceContextElement)pop);
          if (returnType != null) {
            processed = true;
            applyContextAndProcess(returnType, context, source, processor);
          }
        }
        if (!processed && type instanceof JSNamedType) {
          if (((JSNamedType)type).isStaticOrInstance() != JSContext.INSTANCE) {
            type = ((JSNamedType)type).copyWithJSContext(JSContext.INSTANCE);
            applyContextAndProcess(type, context, source, processor);
          }
        }
      }
      else if (pop instanceof JSApplyStaticContextElement) {
        // Only named types change: the static view of a type already in static context, or of a
        // non-named type, yields nothing.
        if (type instanceof JSNamedType) {
          if (((JSNamedType)type).isStaticOrInstance() != JSContext.STATIC) {
            type = ((JSNamedType)type).copyWithJSContext(JSContext.STATIC);
            applyContextAndProcess(type, context, source, processor);
          }
        }
      }
      else if (pop instanceof JSUnwrapPromiseTypeElement) {
        // Types that are not promises yield nothing when unwrapped.
        JSType unwrapped = JSTypeUtils.getPromiseComponentTypeOrNull(type);
        if (unwrapped != null) {
          applyContextAndProcess(unwrapped, context, source, processor);
        }
      }

      // Puts the popped element back, so sibling resolve results and the caller see the same
      // stack. Without it a second alternative would be evaluated against a shorter stack.
      context.pushJSElementToApply(pop);
    }
    else {
      JSType copy;
      // When the context only guessed this type, a strict type is copied as non-strict all the way
      // down, so a guess never passes as an explicit declaration.
      if (context.isTypeGuessed() && type.getSource().isStrict()) {
        copy = JSTypeUtils.copyWithStrictRecursive(type, false);
      }
      else {
        copy = type;
      }
      copy = JSCompositeTypeImpl.optimizeTypeIfComposite(copy, true);
      // Object-literal freshness is dropped when the source is a variable, because the value
      // reached through the variable is no longer a fresh literal.
      if (copy instanceof JSFreshObjectLiteralType && context.getSource() instanceof JSVariable) {
        copy = ((JSFreshObjectLiteralType)copy).removeFreshness();
      }
      processor.process(copy, context, source);
    }
  }

  protected void addType(@NotNull String type, @Nullable PsiElement source) {
    // Wraps the name in a named type with UNKNOWN context and a non-explicit source built from the
    // given element.
    addType(JSNamedType.createType(type, JSTypeSourceFactory.createTypeSource(source, false), JSContext.UNKNOWN), source);
  }

  protected void addNamespace(@NotNull JSNamespace namespace, @Nullable PsiElement source) {
    applyContextAndProcessNamespace(namespace, myContext, source, myTypeProcessor);
  }

  /**
   * Unlike types, namespaces consume a run of instance, static and property elements from the top
   * of the stack. Example: namespace a with property b on top and an instance element below pops
   * both and reports a.b in instance context. The run stops at the first other element, such as a
   * call, index or unwrap. The namespace is reported only if the whole stack was consumed, and the
   * popped elements are pushed back in reverse.
   */
  static void applyContextAndProcessNamespace(
    @NotNull JSNamespace _namespace,
    @NotNull JSEvaluateContext context,
    @Nullable PsiElement source,
    @NotNull JSTypeProcessor processor)
  {
    JSNamespace namespace = _namespace;

    // The shared empty list is used only when the loop below will not run, since nothing can be
    // added to it.
    List<JSApplyContextElement> elementsToApply = context.isJSElementsToApplyEmpty() ? ContainerUtil.emptyList() : new SmartList<>();
    while (!context.isJSElementsToApplyEmpty()) {
      JSApplyContextElement peek = context.peekJSElementToApply();

      if (peek instanceof JSApplyInstanceContextElement) {
        namespace = JSNamespaceImpl.withContext(namespace, JSContext.INSTANCE);
      }
      else if (peek instanceof JSApplyStaticContextElement) {
        namespace = JSNamespaceImpl.withContext(namespace, JSContext.STATIC);
      }
      else if (peek instanceof JSApplyPropertyElement) {
        String name = ((JSApplyPropertyElement)peek).getName();
        // The new namespace names a member rather than the original element, so the source is
        // cleared.
        source = null;
        namespace = new JSNamespaceImpl(
          JSQualifiedNameImpl.create(name, namespace.getQualifiedName()),
          JSContext.STATIC,
          namespace.isExplicitlyDeclared()
        );
      }
      else break;
      elementsToApply.add(context.popJSElementToApply());
    }

    // A namespace with a call or index still pending is not reported, since its result is not the
    // namespace itself.
    if (context.isJSElementsToApplyEmpty()) {
      JSSymbolNamespaceImpl symbolNamespace =
        new JSSymbolNamespaceImpl(namespace.getQualifiedName(),
                                  namespace.getJSContext(),
                                  namespace.isExplicitlyDeclared(),
                                  false,
                                  namespace.isLocal());
      processor.processNamespace(symbolNamespace, context, source);
    }

    // Pushes back from last popped to first, which restores the original order with the first
    // popped element on top.
    for(int i = elementsToApply.size() - 1;i>=0;--i) {
      context.pushJSElementToApply(elementsToApply.get(i));
    }
  }

  protected void evaluateTypes(final JSExpression rawqualifier) {
    evaluateTypes(rawqualifier, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
  }

  /**
   * A ResolveProcessor evaluates the expression directly. Other processors go through
   * evaluateCachedTypes, which uses the per-expression cache when no apply elements are pending.
   */
  protected void evaluateTypes(
    final JSExpression rawqualifier, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    if (myTypeProcessor instanceof ResolveProcessor) {
      doEvaluateTypes(rawqualifier, place);
    } else evaluateCachedTypes(rawqualifier);
  }

  protected void doEvaluateTypes(JSExpression rawqualifier, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    if (rawqualifier != null) {
      // An inline type comment on the expression overrides every other rule, and nothing else is
      // evaluated.
      final JSType typecast = JSDocumentationUtils.findTypeFromInlineComment(rawqualifier);

      if (typecast != null) {
        addType(typecast, null);
        return;
      }
    }

    // A definition expression is typed by the expression it wraps.
    if (rawqualifier instanceof JSDefinitionExpression) {
      rawqualifier = ((JSDefinitionExpression)rawqualifier).getExpression();
    }

    if (rawqualifier instanceof JSReferenceExpression) {
      // An unqualified reference whose node holds the undefined keyword token is typed undefined,
      // without resolving.
      if (((JSReferenceExpression)rawqualifier).getQualifier() == null && rawqualifier.getNode().findChildByType(JSTokenTypes.UNDEFINED_KEYWORD) != null) {
        addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, true)), rawqualifier);
        return;
      } else {
        // The reference is evaluated under the guard for the given place. The processed expression
        // is set for the nested work and restored in finally, even if resolution throws.
        processItem(
          (JSReferenceExpression)rawqualifier, place, expression -> {
            final JSReferenceExpression oldQualifier = myContext.getProcessedExpression();
            try {
              myContext.setProcessedExpression(expression);
              processRefExpr(expression);
            } finally {
              myContext.setProcessedExpression(oldQualifier);
            }
          }
        );
      }
    } else if (rawqualifier instanceof JSNewExpression) {
      evaluateNewExpressionTypes((JSNewExpression)rawqualifier, place);
    } else if (rawqualifier instanceof JSCallExpression) {
      evaluateCallExpressionTypes((JSCallExpression)rawqualifier, place);
    } else if (rawqualifier instanceof JSPrefixExpression) {
      final JSPrefixExpression prefixExpression = (JSPrefixExpression)rawqualifier;
      final IElementType sign = prefixExpression.getOperationSign();
      String evaluatedType = null;
      JSType evaluatedJsType = null;

      // Logical not and delete give boolean. Unary arithmetic gives number, except in
      // ActionScript, where it takes the operand's own type text. typeof gives the union of the
      // known typeof result strings as literal types, except in ActionScript, where it gives
      // string.
      if (JSTokenTypes.EXCL == sign || JSTokenTypes.DELETE_KEYWORD == sign) {
        evaluatedType = "boolean";
      } else if (JSTokenTypes.PLUS == sign || JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.TILDE == sign ||
                 JSTokenTypes.MINUSMINUS == sign || JSTokenTypes.MINUS == sign
      ) {
        if (DialectDetector.isActionScript(rawqualifier)) {
          JSType type = JSResolveUtil.getExpressionJSType(prefixExpression.getExpression());
          if (type != null) evaluatedType = type.getTypeText();
        } else {
          evaluatedType = "number";
        }
      } else if (JSTokenTypes.TYPEOF_KEYWORD == sign) {
        if (!DialectDetector.isActionScript(rawqualifier)) {
          JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true, false);
          evaluatedJsType = new JSCompositeTypeImpl (
            typeSource,
            ContainerUtil.map(JSCommonTypeNames.TYPEOF_VALUES, value->new JSStringLiteralTypeImpl(value, true, typeSource))
          );
        } else {
          evaluatedType = "string";
        }
      } else if (JSTokenTypes.AWAIT_KEYWORD == sign) {
        // The unwrap element makes the operand's promise type yield its component. Because the
        // stack is now non-empty, evaluateCachedTypes evaluates the operand directly. It is popped
        // afterwards.
        myContext.pushJSElementToApply(JSUnwrapPromiseTypeElement.INSTANCE);

        evaluateCachedTypes(prefixExpression.getExpression());
        myContext.popJSElementToApply();
        return;
      }

      if (evaluatedJsType != null) {
        addType(evaluatedJsType, rawqualifier);
      } else if (evaluatedType != null) {
        JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true, false);
        JSType type = JSNamedType.createType(evaluatedType, source, JSContext.INSTANCE);
        addType(type, rawqualifier);
      } else {
        // Reached for any other prefix operator, or when the ActionScript operand has no type.
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    } else if (rawqualifier instanceof JSPostfixExpression) {
      final JSPostfixExpression prefixExpression = (JSPostfixExpression)rawqualifier;
      final IElementType sign = prefixExpression.getOperationSign();

      // ++ and -- give number, or the operand's own type in ActionScript. Any other postfix
      // operator yields nothing and is not marked unknown.
      if (JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.MINUSMINUS == sign) {
        if (DialectDetector.isActionScript(rawqualifier)) {
          simpleEvalType(rawqualifier, prefixExpression.getExpression());
        } else {
          JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, false);
          addType(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE), rawqualifier);
        }
      }
    } else if (rawqualifier instanceof JSBinaryExpression) {
      final JSBinaryExpression binaryExpression = (JSBinaryExpression)rawqualifier;

      final IElementType sign = binaryExpression.getOperationSign();
      final JSExpression rOperand = binaryExpression.getROperand();
      JSExpression lOperand = binaryExpression.getLOperand();
      // An incomplete binary expression with a missing operand yields nothing.
      if (lOperand == null || rOperand == null) return;

      // The as operator is a cast: the result is the type named by the right operand.
      if (sign == JSTokenTypes.AS_KEYWORD) {
        resolveAsBinaryOperationExpression(rawqualifier, rOperand);
      } else if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(sign) ||
                 JSTokenTypes.EQUALITY_OPERATIONS.contains(sign) || sign == JSTokenTypes.IS_KEYWORD
      ) {
        // Comparisons, equality and is are always boolean, with no source element.
        addType(
          new JSBooleanType(true, JSTypeSourceFactory.createTypeSource(rawqualifier, false), JSTypeContext.INSTANCE),
          null
        );
      } else if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(sign) ||
                 JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) ||
                 sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.OR || sign == JSTokenTypes.AND ||
                 sign == JSTokenTypes.XOR || sign == JSTokenTypes.OROR) {
        // Because of the grouping, division is always number, even in ActionScript, while bitwise
        // and, or, xor, minus and the other multiplicative operators are number only outside
        // ActionScript. Example: in ActionScript a / b is number, but a * b goes on to the
        // operand-based branch below.
        if (sign == JSTokenTypes.DIV ||
            (sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR || sign == JSTokenTypes.MINUS ||
             JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign)) &&
            !DialectDetector.isActionScript(rawqualifier)
          ) {

          JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, false);
          addType(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE), rawqualifier);
        } else {
          // Both operand types are evaluated, through the per-expression path of JSResolveUtil,
          // before the operator picks a rule.
          JSType lProcType = JSTypeUtils.getValuableType(JSResolveUtil.getExpressionJSType(lOperand));
          JSType rProcType = JSTypeUtils.getValuableType(JSResolveUtil.getExpressionJSType(rOperand));

          if (sign == JSTokenTypes.OROR || sign == JSTokenTypes.ANDAND) {
            evaluateAndOrOrType(rawqualifier, sign, lProcType, rProcType);
          } else {
            evaluatePlusType(binaryExpression, lProcType, rProcType);
          }
        }
      } else if (JSExtendedLanguagesTokenSetProvider.ASSIGNMENT_OPERATIONS.contains(sign)) {
        // Assignment takes the type of its left side in ActionScript and otherwise of its right
        // side, and falls back to the right side when the left has no cached result. The cached
        // elements are replayed so their sources and contexts are kept.
        JSTypeEvaluationResult result = null;
        if (DialectDetector.isActionScript(rawqualifier)) result = getExpressionType(lOperand);
        if (result == null) result = getExpressionType(rOperand);

        if (result != null) {
          final List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
          for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
            addTypeEvaluationResultElement(element);
          }
        } else {
          myTypeProcessor.setUnknownElement(rawqualifier);
        }
      } else if (JSTokenTypes.SHIFT_OPERATIONS.contains(sign)) {
        // Shift operators take the type of their left operand.
        simpleEvalType(rawqualifier, lOperand);
      }
    } else if (rawqualifier instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression(rawqualifier);
    } else if (rawqualifier instanceof JSArrayLiteralExpression) {
      JSExpression[] expressions = ((JSArrayLiteralExpression)rawqualifier).getExpressions();

      JSType type;
      // A non-empty literal gets an array of the elements' common type. An empty one gets any[] in
      // TypeScript and the named Array type elsewhere.
      if (expressions.length > 0) {
        type = getArrayTypeFromExpressions(rawqualifier, expressions);
      } else {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);

        if (DialectDetector.isTypeScript(rawqualifier)) {
          type = new JSArrayTypeImpl(JSAnyType.get(rawqualifier, true), typeSource);
        } else {
          type = JSNamedType.createType("Array", typeSource, JSContext.INSTANCE);
        }
      }
      addType(type, rawqualifier);

      if (myTypeProcessor instanceof ResolveProcessor) { // the resolve processor also gets the array literal itself
        ((ResolveProcessor)myTypeProcessor).execute(rawqualifier, ResolveState.initial());
      }
    }
    else if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      // The component type found is also added inside getIndexedPropertyAccessType. This call adds
      // it again only when exactly one component was found, since otherwise the method returns
      // null.
      addType(getIndexedPropertyAccessType((JSIndexedPropertyAccessExpression)rawqualifier), rawqualifier);
    } else if (rawqualifier instanceof JSObjectLiteralExpression) {
      // Property value types are evaluated only for literals in the current file, which keeps
      // evaluation from reaching into other files.
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)rawqualifier, isFromCurrentFile(rawqualifier));
    } else if (rawqualifier instanceof JSParenthesizedExpression) {
      evaluateTypes(((JSParenthesizedExpression)rawqualifier).getInnerExpression(), place);
    } else if (rawqualifier instanceof JSThisExpression) {
      processThisQualifierExpression((JSThisExpression)rawqualifier);
    } else if (rawqualifier instanceof JSSuperExpression) {
      // super is typed as the first superclass of the class enclosing the expression.
      JSClass jsClass = JSResolveUtil.getClassOfContext(rawqualifier);
      processSuperQualifierExpression((JSSuperExpression)rawqualifier, jsClass);
    } else if (rawqualifier instanceof JSFunctionExpression) {
      processFunction((JSFunctionExpression)rawqualifier);
    } else if (rawqualifier instanceof JSConditionalExpression) {
      JSConditionalExpression conditionalExpression = (JSConditionalExpression)rawqualifier;
      final JSExpression thenPart = conditionalExpression.getThen();
      final JSExpression elsePart = conditionalExpression.getElse();
      // A present branch with no type becomes any, and a missing branch stays null, so a single
      // present branch is enough to produce a result.
      JSType thenType = getConditionalPartTypeOrAny(conditionalExpression, thenPart);
      JSType elseType = getConditionalPartTypeOrAny(conditionalExpression, elsePart);

      if (thenType != null || elseType != null) {
        JSType common = TypeScriptTypeRelations.getBestChoiceType(thenType, elseType, conditionalExpression);
        addType(common, conditionalExpression);
      }
    } else if (!evaluateDialectSpecificTypes(rawqualifier)) {
      if (rawqualifier != null) {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
  }

  /**
   * A string on either side wins, so number plus string is string. int or uint on both sides gives
   * int. Any mix of number, int and uint gives number, so int plus number is number. Anything else
   * is marked unknown.
   */
  protected void evaluatePlusType(@NotNull JSBinaryExpression binaryExpression, @Nullable JSType lProcType, @Nullable JSType rProcType) {
    JSType evaluatedType = null;
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(binaryExpression);
    if (lProcType instanceof JSStringType || rProcType instanceof JSStringType) {
      evaluatedType = new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
    } else if ((lProcType instanceof JSIntType || lProcType instanceof JSUintType) &&
               (rProcType instanceof JSIntType || rProcType instanceof JSUintType)) {
      evaluatedType = new JSIntType(true, typeSource, JSTypeContext.INSTANCE);
    } else if ((lProcType instanceof JSNumberType || lProcType instanceof JSIntType || lProcType instanceof JSUintType) &&
               (rProcType instanceof JSNumberType || rProcType instanceof JSIntType || rProcType instanceof JSUintType)) {
      evaluatedType = new JSNumberType(true, typeSource, JSTypeContext.INSTANCE);
    }
    if (evaluatedType != null) {
      addType(evaluatedType, binaryExpression);
    } else {
      myTypeProcessor.setUnknownElement(binaryExpression);
    }
  }

  /**
   * Both operand types are added as alternatives, without narrowing for truthiness. The element is
   * unknown only when neither side has a type.
   */
  protected void evaluateAndOrOrType(@NotNull JSExpression rawqualifier, @NotNull IElementType sign, @Nullable JSType lProcType, @Nullable JSType rProcType) {
    if (lProcType != null) addType(lProcType, rawqualifier);
    if (rProcType != null) addType(rProcType, rawqualifier);
    if (lProcType == null && rProcType == null) {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * Subclasses can override this to handle indexed access differently. The default returns the
   * single component type, or null when there are none or several.
   */
  protected JSType getIndexedPropertyAccessType(@NotNull final JSIndexedPropertyAccessExpression rawqualifier) {
    return addComponentTypeFromArrayExpression(rawqualifier, rawqualifier.getQualifier());
  }

  protected void addTypeFromImportCall(@NotNull ES6ImportCall importCall) {
    // Only JS files returned by the dynamic import are used, and the legacy default-export
    // fallback is turned off.
    for(PsiElement module:importCall.resolveReferencedElements()) {
      if (module instanceof JSFile) addTypeFromModuleFile((JSFile)module, importCall, false);
    }
  }

  private void processThisQualifierExpression(@NotNull final JSThisExpression rawqualifier) {
    // Inside a class, this is the class type, static or instance depending on the context. Outside
    // a class it is worked out from the enclosing execution scope.
    final JSClass jsClass = JSResolveUtil.getClassOfContext(rawqualifier, true);
    if (jsClass != null) {
      JSContext staticOrInstance = JSResolveUtil.calculateStaticFromContext(rawqualifier) ? JSContext.STATIC : JSContext.INSTANCE;
      processThisQualifierExpression(rawqualifier, jsClass, staticOrInstance);
    } else {
      final PsiElement thisScope = JSPsiImplUtils.getExecutionScope(rawqualifier);
      processThisQualifierInExecutionScope(rawqualifier, thisScope);
    }
  }

  protected void processThisQualifierExpression(@NotNull final JSThisExpression rawqualifier, @NotNull final JSClass jsClass,
                                                @NotNull JSContext staticOrInstance) {
    String name = jsClass.getQualifiedName();
    // A class without a qualified name yields nothing and is not marked unknown.
    if (name != null) {
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
      addType(createTypeForThisExpression(staticOrInstance, name, typeSource, DialectDetector.isTypeScript(rawqualifier)), jsClass);
    }
  }

  @NotNull
  protected JSType createTypeForThisExpression(@NotNull JSContext staticOrInstance,
                                               @NotNull String name,
                                               @NotNull JSTypeSource typeSource,
                                               boolean isTypeScript) {
    // Hook for dialects; the default ignores the TypeScript flag and builds a named type in the
    // given context.
    return JSNamedType.createType(name, typeSource, staticOrInstance);
  }

  protected void processThisQualifierInExecutionScope(@NotNull final JSThisExpression thisQualifier, PsiElement thisScope) {
    // Sources are tried in order: a JSDoc context type on the scope, then the context resolver,
    // then, for a function expression passed as an argument, the this type of its contextual
    // function type. The element is marked unknown when all of them fail.
    final JSType type = JSDocumentationUtils.findContextType(thisScope);
    if (type != null) {
      addType(type, null);
    } else {
      final JSNamespaceEvaluationResult thisNs = JSContextResolver.resolveContext(thisQualifier);
      JSType thisType = thisNs != null ? thisNs.toType(thisQualifier) : null;

      if (thisType != null) {
        addType(thisType, thisQualifier);
      } else if (thisScope instanceof JSFunctionExpression && thisScope.getParent() instanceof JSArgumentList) {
        // The contextual type is looked up only if the function is not already being evaluated
        // under TYPEOF_TYPE, which breaks cycles through the expected-type computation.
        JSType funcType = canEvaluateTypeOfType(thisScope) ? JSDialectSpecificHandlersFactory
          .findExpectedType((JSFunctionExpression)thisScope, JSExpectedTypeKind.CONTEXTUAL) : null;

        funcType = JSTypeUtils.getValuableType(funcType);
        if (funcType instanceof JSFunctionTypeImpl) {
          thisType = ((JSFunctionTypeImpl)funcType).getThisType();
          if (thisType != null) addType(thisType, thisQualifier);
        }
      }

      if (thisType == null) myTypeProcessor.setUnknownElement(thisQualifier);
    }
  }

  private void resolveAsBinaryOperationExpression(JSExpression rawqualifier, JSExpression rOperand) {
    boolean isClassCast = false;

    if (rOperand instanceof JSReferenceExpression) {
      PsiElement resolve = ((JSReferenceExpression)rOperand).resolve();

      // A right operand that resolves to a variable declared as Class gives the wildcard type. Any
      // other right operand is typed by its text, resolved through the file's imports.
      if (resolve instanceof JSVariable && "Class".equals(((JSVariable)resolve).getTypeString())) {
        isClassCast = true;
      }
    }

    if (isClassCast) addType("*", rawqualifier);
    else {
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(rOperand);
      addType(
        JSTypeUtils.createType(JSImportHandlingUtil.resolveTypeName(rOperand.getText(), rOperand), source),
        null
      );
    }
  }

  protected void processSuperQualifierExpression(final JSSuperExpression rawqualifier, JSClass jsClass) {
    if (jsClass != null) {
      JSClass[] classes = jsClass.getSuperClasses();

      // Only the first superclass is used. A class with none, or a missing class, yields nothing
      // and is not marked unknown.
      if (classes.length > 0) {
        JSClass aClass = classes[0];
        addType(aClass.getQualifiedName(), aClass);
      }
    }
  }

  /**
   * Returns null only for a missing branch. A present branch with no evaluated type becomes a
   * non-strict any.
   */
  @Nullable
  private static JSType getConditionalPartTypeOrAny(final JSExpression conditionalExpression, final JSExpression part) {
    JSType partType = null;
    if (part != null) {
      partType = JSResolveUtil.getExpressionJSType(part);
      if (partType == null) partType = JSAnyType.get(conditionalExpression, false);
    }
    return partType;
  }

  @NotNull
  protected JSType getArrayTypeFromExpressions(JSExpression rawQualifier, JSExpression[] expressions) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(rawQualifier);
    // Each element is wrapped in a provider, so its type is computed only when getCommonType asks
    // for it. The result is an explicit array of that common type.
    List<JSTypeUtils.TypeProvider> providers = Arrays.stream(expressions)
      .map(el -> () -> getExpressionTypeForArrayLiteral(rawQualifier, el, holder))
      .collect(Collectors.toList());
    JSType commonType = JSTypeUtils.getCommonType(providers, rawQualifier, true);
    return new JSArrayTypeImpl(commonType, JSTypeSourceFactory.createTypeSource(rawQualifier, true));
  }

  @Nullable
  protected JSType getExpressionTypeForArrayLiteral(JSExpression rawqualifier, JSExpression expression, DialectOptionHolder holder) {
    boolean isTypeScript = holder != null && holder.isTypeScript;
    // A null entry is a hole in the literal and gets the null type. Outside TypeScript the
    // constant's type is reduced to its non-value form.
    JSType exprType = expression != null ? getTypeFromConstant(expression) : createNullType(rawqualifier);
    if (exprType != null && !isTypeScript) exprType = JSTypeUtils.getNonValueType(exprType);

    // In TypeScript, non-constant elements get a record type for object literals and a typeof type
    // over the expression for everything else, so every element has some type.
    if (exprType == null && isTypeScript) {
      if (expression instanceof JSObjectLiteralExpression) {
        exprType = getObjectLiteralType((JSObjectLiteralExpression)expression, true);
      }
      if (exprType == null) exprType = new JSTypeofTypeImpl(expression, JSTypeSourceFactory.createTypeSource(expression, true));
    }

    return widenExpressionTypeByContextualType(expression, isTypeScript, exprType);
  }

  @Nullable
  protected JSType widenExpressionTypeByContextualType(JSExpression expression, boolean isTypeScript, JSType exprType) {
    // Default widening turns literal types into their base types and expands enum literals; the
    // expression and dialect arguments are for overriding dialects.
    return JSTypeUtils.expandEnumLiteralIfNeeded(JSTypeUtils.widenLiteralTypes(exprType));
  }

  @NotNull
  protected JSType createNullType(JSExpression rawqualifier) {
    return JSNamedType.createType("null", JSTypeSourceFactory.createTypeSource(rawqualifier, true), JSContext.INSTANCE);
  }

  protected boolean evaluateDialectSpecificTypes(final JSExpression rawqualifier) {
    // Returning false means the expression was not handled, and the caller then marks it unknown.
    return false;
  }


  protected void evaluateNewExpressionTypes(JSNewExpression newExpression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    final JSExpression methodExpr = newExpression.getMethodExpression();
    // The callee is evaluated with an instance element on the stack, so a constructor or class it
    // resolves to yields an instance type.
    myContext.processWithJSElementToApply(new JSApplyInstanceContextElement(newExpression), () -> evaluateTypes(methodExpr, place));
  }

  protected void evaluateCallExpressionTypes(@NotNull final JSCallExpression callExpression,
                                             @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    JSExpression methodExpression = callExpression.getMethodExpression();

    // Some calls are special-cased by the name of the called reference: create in JavaScript,
    // apply and call and reduce outside TypeScript, and require or goog.require otherwise. Some of
    // these end evaluation, others swap in a different callee.
    if (methodExpression instanceof JSReferenceExpression) {
      JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      String referencedName = invoked.getReferenceName();
      DialectOptionHolder dialect = DialectDetector.dialectOfElement(callExpression);
      boolean isTypeScript = dialect != null && dialect.isTypeScript;

      // Example: Foo.create("a.B") yields the named type a.B when the resolved create function has
      // no strict return type.
      if ("create".equals(referencedName) && dialect != null && dialect.isJavaScript()) {
        boolean processed = processCreateMethodCall(callExpression, invoked);
        if (processed) return;
      }
      else if (!isTypeScript && ("apply".equals(referencedName) || "call".equals(referencedName))) {
        // f.call(x) and f.apply(x) are evaluated as calls of f when call or apply resolve into the
        // ECMAScript library.
        methodExpression = processApplyOrCallMethodCall(methodExpression, invoked);
      }
      else if (!isTypeScript && ("reduce".equals(referencedName) || "reduceRight".equals(referencedName))) {
        // [f, g].reduce(...) is evaluated as a call of the first array element.
        methodExpression = processReduceMethodCall(methodExpression, invoked);
      }
      else {
        if (processRequireMethodCall(callExpression, invoked, isTypeScript)) return;
        if (JSGclReferenceContributor.isGoogRequireCall(methodExpression)) {
          addTypeFromGclRequireCall(callExpression);
          return;
        }
      }
    }

    // A new expression gets an instance element, and any other call gets a call element. The
    // callee, possibly swapped above, is then evaluated with that element on the stack.
    final JSApplyContextElement elementToApply = callExpression instanceof JSNewExpression
                                                 ?
                                                 new JSApplyInstanceContextElement((JSNewExpression)callExpression)
                                                 :
                                                 JSApplyCallElement.fromCall(callExpression);
    final JSExpression finalMethodExpression = methodExpression;
    myContext.processWithJSElementToApply(elementToApply, () -> evaluateTypes(finalMethodExpression, place));
  }

  private void addTypeFromGclRequireCall(@NotNull JSCallExpression callExpression) {
    // In TypeScript, types reached through goog.require are marked guessed. The previous flag is
    // restored at the end.
    boolean typeGuessed = myContext.isTypeGuessed();
    if (!typeGuessed && DialectDetector.isTypeScript(callExpression)) {
      myContext.setTypeIsGuessed(true);
    }

    final JSExpression[] arguments = callExpression.getArguments();
    // Only a literal first argument is used. Each element its module references resolve to adds
    // the JS file that contains it.
    if (arguments.length > 0 && arguments[0] instanceof JSLiteralExpression) {
      for(final PsiReference reference: arguments[0].getReferences()) {
        if (reference instanceof JSGclModuleReference) {
          for(final ResolveResult result: ((JSGclModuleReference)reference).multiResolve(false)) {
            final PsiElement element = result.getElement();
            if (element != null) {
              PsiFile file = element.getContainingFile();
              if (file instanceof JSFile) {
                addTypeFromModuleFile((JSFile)file);
              }
            }
          }
        }
      }
    }

    myContext.setTypeIsGuessed(typeGuessed);
  }

  protected boolean processRequireMethodCall(@NotNull final JSCallExpression callExpression,
                                             @Nullable final JSReferenceExpression invoked, boolean isTypeScript) {
    // Returns true once the call is a require with at least one resolved module, so the caller
    // skips call evaluation. The called reference becomes the processed expression for the module
    // lookups and is restored in finally.
    Collection<PsiElement> modules = CommonJSUtil.findReferencedModulesIfRequireCall(callExpression);
    if (!modules.isEmpty()) {
      final JSReferenceExpression previousProcessedExpression = myContext.getProcessedExpression();
      try {
        final boolean oldIsTypeGuessed = myContext.isTypeGuessed();
        if (isTypeScript) myContext.setTypeIsGuessed(true);
        myContext.setProcessedExpression(invoked);
        for(PsiElement element:modules) {
          addModuleFromRequire(element, callExpression);
        }
        if (isTypeScript) myContext.setTypeIsGuessed(oldIsTypeGuessed);
      } finally {
        myContext.setProcessedExpression(previousProcessedExpression);
      }
      return true;
    }
    return false;
  }

  /**
   * Swaps in the first element of an array-literal qualifier as the callee. Any other qualifier,
   * an empty literal or a leading hole keeps the original method expression.
   */
  private static JSExpression processReduceMethodCall(final JSExpression methodExpression,
                                                      final JSReferenceExpression invoked) {
    final JSExpression qualifier = invoked.getQualifier();
    if (qualifier instanceof JSArrayLiteralExpression) {
      final JSExpression[] expressions = ((JSArrayLiteralExpression)qualifier).getExpressions();
      if (expressions.length > 0 && expressions[0] != null) {
        return expressions[0];
      }
    }
    return methodExpression;
  }

  private JSExpression processApplyOrCallMethodCall(@NotNull final JSExpression methodExpression, @NotNull final JSReferenceExpression invoked) {
    final JSExpression qualifier = invoked.getQualifier();

    // Evaluating the qualifier under the CALL_FUNCTION guard only gates the library check. If the
    // guard blocks, the flag stays false and the original callee is kept.
    if (qualifier != null) {
      Ref<Boolean> referencesLib = Ref.create(Boolean.FALSE);

      processItem(
        qualifier, JSEvaluateContext.JSEvaluationPlace.CALL_FUNCTION,
        ref -> {
          for(final ResolveResult result: invoked.multiResolve(false)) {
            final PsiElement element = result.getElement();
            if (element != null) {
              String fileName = element.getContainingFile().getName();
              // The check is on the file name of each resolve target: the bundled ECMAScript file,
              // or any file the core library provider recognises.
              if ("ECMAScript.js2".equals(fileName) ||
                  JSCorePredefinedLibrariesProvider.isECMAScriptLibraryFileName(fileName)) {
                referencesLib.set(true);
                break;
              }
            }
          }
        }
      );

      if (referencesLib.get()) return qualifier;
    }
    return methodExpression;
  }

  /**
   * Returns true when the first argument is a quoted literal or a reference and the resolved
   * create function has no strict return type. It returns true even when no type name can be read,
   * and the call is then not evaluated further.
   */
  private boolean processCreateMethodCall(@NotNull final JSCallExpression callExpression,
                                          @NotNull final JSReferenceExpression invoked) {
    Ref<Boolean> processed = Ref.create(false);
    processItem(invoked, JSEvaluateContext.JSEvaluationPlace.REFERENCE_EXPRESSION, ref -> {
      boolean hasExplicitReturnType = false;
      final PsiElement resolve = ref.resolve();
      if (resolve != null) {
        final JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolve, ref);

        if (functionItem != null) {
          JSType type = functionItem.getReturnType();
          if (JSTypeUtils.isStrictType(type)) hasExplicitReturnType = true;
        }
      }

      final JSExpression[] arguments = callExpression.getArguments();
      final JSExpression firstArgument = arguments.length > 0 ? arguments[0] : null;
      if (!hasExplicitReturnType && (firstArgument instanceof JSLiteralExpression && ((JSLiteralExpression)firstArgument).isQuotedLiteral() ||
                                     firstArgument instanceof JSReferenceExpression
      )) {
        // A reference argument is named by its accurate qualified name. A literal argument is
        // named by its value, so Foo.create(a.B) and Foo.create("a.B") give the same type.
        final String typeString = (firstArgument instanceof JSReferenceExpression)
                                  ? JSQualifiedNameImpl.toString(JSSymbolUtil.getAccurateReferenceName((JSReferenceExpression)firstArgument))
                                  : (String)((JSLiteralExpression)firstArgument).getValue();
        if (typeString != null) {
          JSType type = JSNamedType.createType(typeString, JSTypeSourceFactory.createTypeSource(firstArgument), JSTypeContext.UNKNOWN);
          addType(type, firstArgument);
        }
        processed.set(true);
      }
    });
    return Boolean.TRUE.equals(processed.get());
  }

  protected void addModuleFromRequire(final PsiElement element, final JSCallExpression callExpression) {
    // Each required module is evaluated under the EXTERNAL_MODULE guard, so a module that requires
    // itself is not entered twice. The call expression is not used here.
    processWithEvaluationGuard(element, JSEvaluateContext.JSEvaluationPlace.EXTERNAL_MODULE, (ref) -> {
      final PsiElement resolve = ref;
      addTypeFromExternalModuleReferenceResolveResult(resolve);
    });
  }

  protected void addTypeFromExternalModuleReferenceResolveResult(@Nullable final PsiElement resolve) {
    if (resolve == null) return;

    // JS files are evaluated as modules. JSON files go through destructuring handling. Stylesheets
    // go straight to the processor, so pending apply elements are not applied to them. Anything
    // else is treated as a resolve result.
    if (resolve instanceof JSFile) {
      addTypeFromModuleFile((JSFile)resolve);
    } else if (resolve instanceof JsonFile) {
      applyContextAndProcessResolvedElement(resolve);
    } else if (resolve instanceof StylesheetFile) {
      myTypeProcessor.processResolvedElement(resolve, myContext);
    } else {
      addTypeFromResolveResult(resolve, false);
    }
  }

  private void addTypeFromModuleFile(@NotNull final JSFile jsFile) {
    final JSReferenceExpression place = myContext.getProcessedExpression();
    PsiFile placeFile = place != null ? place.getContainingFile():null;

    // The flag is true only when the file holding the processed expression is a JSFile without ES6
    // syntax, which enables the default-export fallback for such places.
    final boolean isEs6Module = placeFile instanceof JSFile? !((JSFile)placeFile).hasES6Syntax():false;
    addTypeFromModuleFile(jsFile, place, isEs6Module);
  }

  protected void addTypeFromModuleFile(
    @NotNull final JSFile jsFile,
    @Nullable PsiElement source,
    boolean processDefaultExportForLegacyCompatibility) {
    // The file itself is always passed on as a resolved element first, so processors can read its
    // exports directly.
    applyContextAndProcessResolvedElement(jsFile);

    PsiElement exportedElement = JSResolveUtil.getExportedElement(jsFile);
    // With no exported element, a JavaScript place that reaches an ES6 module with the flag set
    // falls back to the default export. An export default assignment is resolved within the
    // module, and any other default export is used as it is.
    if (exportedElement == null &&
        source != null && DialectDetector.isJavaScript(source) &&
        jsFile.hasES6Syntax() && processDefaultExportForLegacyCompatibility
    ) {
      JSElement defaultExport = ES6PsiUtil.findDefaultExport(jsFile);

      if (defaultExport instanceof ES6ExportDefaultAssignment) {
        PsiElement resolvedExportAssignment;

        if ((resolvedExportAssignment = resolveExportAssignmentLocally((JSExportAssignment)defaultExport)) != null) {
          exportedElement = resolvedExportAssignment;
        }
      } else if (defaultExport != null) {
        exportedElement = defaultExport;
      }
    }

    if (exportedElement != null) {
      // The exported element is evaluated under the EXPORTED_ELEMENT guard and within the module's
      // local scope, so names inside it resolve against the module rather than the requiring file.
      processWithEvaluationGuard(
        exportedElement,
        JSEvaluateContext.JSEvaluationPlace.EXPORTED_ELEMENT, e -> {myContext.withLocalScope(jsFile, () -> addTypeFromResolveResult(e, false));
        });
    }

    // Each component of the exports alias type is added within the module's scope, except a named
    // type whose text equals the exported element's qualified name, which the step above already
    // covered.
    JSType innerAlias = jsFile.getExportsInnerAlias();
    if (innerAlias != null) {
      PsiElement finalExportedElement = exportedElement;
      JSApplyContextUtil.applyTypeToContext(innerAlias, myContext, (newType, newContext) -> {
        JSTypeUtils.processExpandedType(component -> {
          if (!(component instanceof JSNamedType && finalExportedElement instanceof JSElementBase && component.getTypeText().equals(((JSElementBase)finalExportedElement).getQualifiedName()))) {
            // skip the named type that refers to the exported element itself
            myContext.withLocalScope(jsFile, () -> {
              addType(component, null);
            });
          }
          return true;
        }, newType);
      });
    }
  }

  /**
   * Resolves the assignment's initializer reference text inside the module. Without such a
   * reference the stub-safe exported element is used. Returns null when neither gives an element.
   */
  @Nullable
  private static PsiElement resolveExportAssignmentLocally(final JSExportAssignment defaultExport) {
    String reference = defaultExport.getInitializerReference();

    if (reference != null) {
      PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(reference, defaultExport);
      if (localResolve != null) return localResolve;
    }
    else {
      JSElement element = defaultExport.getStubSafeElement();
      if (element != null) return element;
    }

    return null;
  }

  /**
   * Reports both module.exports and exports as explicitly declared local namespaces in the given
   * context. The pending apply elements are applied to each of them.
   */
  private static void addDefaultExportNamespaces(@NotNull PsiElement source,
                                                 @NotNull JSContext jsContext,
                                                 @NotNull JSEvaluateContext context,
                                                 @NotNull JSTypeProcessor processor) {
    JSNamespace moduleExports = new JSNamespaceImpl(
      JSQualifiedNameImpl.fromComponents("module", "exports"),
      jsContext,
      true,
      true
    );
    applyContextAndProcessNamespace(moduleExports, context, source, processor);

    JSNamespace exports = new JSNamespaceImpl(JSQualifiedNameImpl.create("exports", null), jsContext, true, true);
    applyContextAndProcessNamespace(exports, context, source, processor);
  }

  protected boolean processFunction(@NotNull final JSFunction function) {
    // The function is being called when the top element is a call, or an instance element carrying
    // a real new expression. The bare instance element pushed for .prototype does not count.
    final JSApplyContextElement peek = myContext.peekJSElementToApply();
    boolean inCall =
      peek instanceof JSApplyCallElement ||
      peek instanceof JSApplyInstanceContextElement &&
      ((JSApplyInstanceContextElement)peek).getNewExpression() != null;

    boolean hasSomeType;

    // Getters contribute their return type and setters their parameter type, whether or not they
    // are called. The result is true only if such a type exists.
    if (function.isGetProperty()) {
      JSType returnType = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression());
      if (returnType != null) addType(returnType, null);
      hasSomeType = returnType != null;
    }
    else if (function.isSetProperty()) {
      JSType parameterType = JSResolveUtil.getTypeFromSetAccessor(function);

      if (parameterType != null) addType(parameterType, null);
      hasSomeType = parameterType != null;
    }
    else if (!inCall) {
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(function);

      // An uncalled function is typed by its own signature. TypeScript sources get a parsed
      // function type. Arrow functions in the current file get a function type built from their
      // parameter decorators and the type of their returned expression.
      if (source.getLanguage() == JSTypeSource.SourceLanguage.TS) {
        addType(TypeScriptTypeParser.buildFunctionType(function), function);
      } else if (isFromCurrentFile(function) && JSPsiImplUtils.isArrowFunction(function)) {
        JSExpression returned = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(function);
        List<JSParameterTypeDecorator> parameterTypes = new SmartList<>();

        for (JSParameterListElement parameter : function.getParameters()) {
          parameterTypes.add(parameter.getTypeDecorator());
        }

        JSTypeSource explicitlyDeclaredSource = JSTypeSourceFactory.createTypeSource(function, true);
        JSFunctionTypeImpl type = new JSFunctionTypeImpl(
          explicitlyDeclaredSource, parameterTypes,
          JSResolveUtil.getExpressionJSType(returned)
        );

        addType(type, function);
      } else {
        JSType functionType;
        // A JavaScript function with a qualified name gets that name as a static type. Other
        // functions get the instance Function type.
        if (source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
          String name = function.getQualifiedName();
          functionType = name != null ?
                         JSNamedType.createType(name, source, JSContext.STATIC) :
                         JSNamedType.createType("Function", source, JSContext.INSTANCE);
        } else {
          functionType = JSNamedType.createType("Function", source, JSContext.INSTANCE);
        }
        addType(functionType, function);

        // Under a bare instance element, as when evaluating X.prototype, the static Object type is
        // added too.
        if (myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
          addType(JSNamedType.createType("Object", source, JSContext.STATIC), function);
        }
      }
      hasSomeType = true;
    }
    else {
      // The call element is taken off the stack while the result is computed, since the function's
      // return or instance type already is the result of the call, and it is put back afterwards.
      hasSomeType = myContext.processWithoutTopJSElementToApply((Processor<JSApplyContextElement>)pop -> {
        boolean hasSomeTypeInner = false;

        String name;
        JSType jsType = null;
        JSExpression methodExpression = null;

        boolean isNewCall = pop instanceof JSApplyInstanceContextElement;
        if (pop instanceof JSApplyCallElement) {
          methodExpression = ((JSApplyCallElement)pop).getMethodExpression();
        }
        else if (pop instanceof JSApplyInstanceContextElement) {
          JSNewExpression newExpression = ((JSApplyInstanceContextElement)pop).getNewExpression();
          methodExpression = newExpression != null ? newExpression.getMethodExpression() : null;
        }

        if (isNewCall) {
          JSClass parentClass;

          // new on a class constructor gives the class instance. new on an anonymous
          // default-exported function expression gives the explicitly declared named type for
          // "default". Any other function gives its own qualified name in instance context.
          if (function.isConstructor() && (parentClass = JSUtils.getMemberContainingClass(function)) != null) {
            name = parentClass.getQualifiedName();
            if (name != null) {
              JSType type =
                JSNamedType.createType(name, JSTypeSourceFactory.createTypeSource(parentClass, false), JSContext.INSTANCE);
              addType(type, parentClass);
              hasSomeTypeInner = true;
            }
          }
          else if (function instanceof JSFunctionExpression && function.getName() == null &&
                   function.getParent() instanceof ES6ExportDefaultAssignment) {
            jsType = JSNamedType.createExplicitlyDeclaredType("\"default\"", function);
          }
          else {
            name = getElementQName(function);

            if (name != null) {
              JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(function, true);
              jsType = JSNamedType.createType(name, typeSource, JSTypeContext.INSTANCE);
            }
          }
        }
        else {
          jsType = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression());

          // A plain call takes the return type in the context of the processed expression. Outside
          // TypeScript, when that type is not restrictive, returned object literals are added as
          // records and replace the return type.
          if (!JSTypeUtils.isRestrictiveType(jsType) && !DialectDetector.isTypeScript(function)) {
            Collection<JSObjectLiteralExpression> objectLiterals = JSStubBasedPsiTreeUtil.findReturnedExpressions(function, JSObjectLiteralExpression.class);

            for (JSObjectLiteralExpression objectLiteral : objectLiterals) {
              addTypeFromObjectLiteralExpression(objectLiteral, false);
            }
            if (!objectLiterals.isEmpty()) {
              jsType = null;
            }
          }
        }

        if (jsType != null) {
          // Generic parameters are bound from the call or new site before the type is added.
          jsType = JSDialectSpecificHandlersFactory
            .forElement(methodExpression)
            .getGenericTypeEvaluator()
            .evaluateGenerics(jsType, methodExpression, function);
          addType(jsType, null);
          hasSomeTypeInner = true;
        }

        return hasSomeTypeInner;
      });
    }
    return hasSomeType;
  }

  private void processRefExpr(@NotNull final JSReferenceExpression expression) {
    String referenceName = expression.getReferenceName();
    // Outside TypeScript, X.prototype is evaluated as X with a bare instance element, so it yields
    // X's instance side.
    if ("prototype".equals(referenceName) && !DialectDetector.isTypeScript(expression)) {
      final JSExpression exprQualifier = expression.getQualifier();
      if (exprQualifier instanceof JSReferenceExpression) {
        myContext.processWithJSElementToApply(JSApplyInstanceContextElement.INSTANCE, () -> processRefExpr((JSReferenceExpression)exprQualifier));
        return;
      }
    }

    // In JavaScript, x.constructor is evaluated as x with a static element on the stack.
    if ("constructor".equals(referenceName) && DialectDetector.isJavaScript(expression)) {
      JSExpression qualifier = expression.getQualifier();
      if (qualifier != null) {
        myContext.processWithJSElementToApply(JSApplyStaticContextElement.INSTANCE, () -> evaluateTypes(qualifier));
        return;
      }
    }

    // export reference
    if (JSSymbolUtil.isExplicitExportReference(expression) && DialectDetector.isJavaScript(expression)) {
      addDefaultExportNamespaces(expression, JSContext.STATIC, myContext, myTypeProcessor);
      return;
    }

    final boolean unqualified = expression.getQualifier() == null;
    final ResolveResult[] resolveResults = getResolveResultsFromQualifier(expression);
    boolean hasSomeType = false;

    // Outside TypeScript, an unqualified name whose value can be worked out from local assignments
    // is reported as a non-explicit namespace. If its source is another reference, the extra
    // checks run on that reference as well.
    if (unqualified) {
      JSNamespaceEvaluationResult ns = evaluateNamespaceLocally(expression);

      if (ns != null) {
        ns = ns.withExplicitlyDeclared(false);
        addNamespace(ns, expression);
        PsiElement exprForClassExtending = ns.getSource();
        if (exprForClassExtending instanceof JSReferenceExpression) {
          addAdditionalTypes((JSReferenceExpression)exprForClassExtending, (JSReferenceExpression)exprForClassExtending);
        }
        hasSomeType = true;
      }
    }

    // A result is guessed when resolution was not strict. hasSomeType is passed along, so each
    // later result knows whether an earlier one already produced something.
    if (resolveResults.length > 0 && !shouldSkipProcessing(resolveResults)) {
      final boolean wasGuessed = myContext.isTypeGuessed();
      final JSReferenceExpression previousProcessedExpression = myContext.getProcessedExpression();

      try {
        myContext.setTypeIsGuessed(wasGuessed || !JSResolveUtil.isResolveStrict(expression, resolveResults));
        myContext.setProcessedExpression(expression);

        for (final ResolveResult r : resolveResults) {
          final PsiElement element = r.getElement();
          if (element != null) {
            hasSomeType |= addTypeFromResolveResult(element, hasSomeType);
          }
        }
      }
      finally {
        myContext.setTypeIsGuessed(wasGuessed);
        myContext.setProcessedExpression(previousProcessedExpression);
      }
    }
    // Outside ActionScript, the name-based extras run on the reference that starts the call chain,
    // or on the source of that reference's local namespace.
    if (!DialectDetector.isActionScript(expression)) {
      JSReferenceExpression localQualifier = JSUtils.findRefExprThatStartCallChaining(expression);
      JSNamespaceEvaluationResult ns = JSSymbolUtil.evaluateNamespaceLocally(localQualifier);

      if (ns != null && ns.getSource() instanceof JSReferenceExpression) localQualifier = (JSReferenceExpression)ns.getSource();
      hasSomeType |= addAdditionalTypes(localQualifier, expression);
    }

    // When nothing resolved and nothing was found, a pending new still gets a type built from the
    // reference text, so new Foo() with an unresolved Foo yields a type. Otherwise the reference
    // is marked unknown.
    if (resolveResults.length == 0 && !hasSomeType) {
      final JSType typeFromReferenceExpression = JSSymbolUtil.createTypeFromReferenceExpression(expression, JSTypeContext.STATIC);
      if (typeFromReferenceExpression != null &&
          myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
        addType(typeFromReferenceExpression, expression);
      } else {
        myTypeProcessor.setUnknownElement(expression);
      }
    }
  }

  @NotNull
  protected ResolveResult[] getResolveResultsFromQualifier(@NotNull JSReferenceExpression qualifier) {
    ResolveResult[] results = qualifier.multiResolve(false);
    return results;
  }

  @Nullable
  protected JSNamespaceEvaluationResult evaluateNamespaceLocally(@NotNull JSReferenceExpression expression) {
    // TypeScript references skip the local namespace step.
    return DialectDetector.isTypeScript(expression) ? null : JSSymbolUtil.evaluateNamespaceLocally(expression);
  }

  private static boolean shouldSkipProcessing(@NotNull ResolveResult[] resolveResults) {
    if (resolveResults.length < MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE) return false;

    // At or above the limit, only a TypeScript declaration merge is still evaluated.
    return !(JSResolveUtil.isTypeScriptDeclarationMerging(resolveResults));
  }

  protected boolean addTypeFromResolveResult(@NotNull PsiElement resolveResult, boolean hasSomeType) {
    // The source is recorded before a proxy is unwrapped, so type guards later see the element
    // that resolution actually returned.
    myContext.setSource(resolveResult);

    if (resolveResult instanceof TypeScriptProxyImplicitElementWithBackingItem) {
      resolveResult = ((TypeScriptProxyImplicitElementWithBackingItem)resolveResult).getBackingElement();
    }

    // Framework handlers run first, and the first one that returns true ends handling. Field
    // variables and other elements then take separate paths.
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.EP_NAME.getExtensions()) {
      if (handler.addTypeFromResolveResult(this, resolveResult, hasSomeType)) return true;
    }

    if (resolveResult instanceof JSFieldVariable) {
      addTypeFromVariableResolveResult(((JSFieldVariable)resolveResult));
    }
    else {
      hasSomeType = addTypeFromElementResolveResult(resolveResult, hasSomeType);
    }
    // For field variables the incoming flag comes back unchanged, whatever the variable
    // contributed.
    return hasSomeType;
  }

  private void addVariableTypeWithTypeGuard(@Nullable PsiElement resolvedElement,
                                            @Nullable JSReferenceExpression expression,
                                            @Nullable JSType variableType,
                                            @Nullable PsiElement source) {
    // Narrowing applies only to field variables reached through a processed reference expression.
    if (resolvedElement instanceof JSFieldVariable && expression != null) {
      variableType = getTypeFromTypeGuard(((JSFieldVariable)resolvedElement), expression, variableType);
    }

    addType(variableType, source);
  }

  /**
   * Saves the guessed flag and the apply-stack size on entry and restores both at the end, so
   * elements pushed while searching for a destructuring parent do not leak out.
   */
  protected void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable) {
    JSReferenceExpression expression = myContext.getProcessedExpression();
    boolean wasGuessed = myContext.isTypeGuessed();
    int jsElementsToApplySize = myContext.getJSElementsToApply().size();

    JSType variableType = jsVariable.getType();
    boolean isDestructuringType = variableType instanceof JSDestructuringTypeImpl;

    // The destructuring marker type is discarded, so the type comes from the destructuring parent
    // below.
    if (isDestructuringType) variableType = null; // no need to add destructuring marker type

    // An untyped parameter in the current file may be an AMD module argument, which ends handling.
    // Otherwise it takes the contextual parameter type, unless a TYPEOF_TYPE evaluation of it is
    // already in progress.
    if (variableType == null && jsVariable instanceof JSParameter && isFromCurrentFile(jsVariable)) {
      if (addTypeFromAmdModuleReference(((JSParameter)jsVariable))) return;

      variableType = canEvaluateTypeOfType(jsVariable)? JSContextTypeEvaluator.getParameterType(
        (JSParameter)jsVariable, myContext, JSExpectedTypeKind.CONTEXTUAL
      ) : null;
    }

    // A rest parameter's type is wrapped in an array type, which is explicit only when the
    // parameter's own type decorator is.
    if (jsVariable instanceof JSParameter && ((JSParameter)jsVariable).isRest()) {
      JSTypeSource typeSource =
        variableType != null ? variableType.getSource() : JSTypeSourceFactory
          .createTypeSource(jsVariable, ((JSParameter)jsVariable).getTypeDecorator().isExplicitlyDeclared());
      variableType = new JSArrayTypeImpl(variableType, typeSource);
    }

    variableType = substituteThisType(variableType, jsVariable);
    // Resolvable types that resolve to an enum go through the enum hook.
    if (variableType instanceof JSResolvableType) {
      JSResolvedTypeInfo resolvedType = ((JSResolvableType)variableType).resolveType();

      if (resolvedType != null && resolvedType.isEnum()) {
        variableType = modifyTypeForEnumType((JSResolvableType)variableType, jsVariable);
      }
    }

    boolean haveExplicitType = useVariableType(variableType);
    // An explicit type is added with the marker source and narrowed by any type guard at the
    // processed reference.
    if (haveExplicitType) {
      addVariableTypeWithTypeGuard(jsVariable, expression, variableType, EXPLICIT_TYPE_MARKER_ELEMENT);
    }

    if (!haveExplicitType) {
      // Without an explicit type, a function-expression initializer is evaluated as a function.
      // Other variables are inferred only when they are in the current file.
      JSFunctionExpression functionExpression = (jsVariable instanceof JSVariable) ?
        ((JSVariable)jsVariable).tryGetFunctionExpressionInitializer() :
        null;

      if (functionExpression != null) {
        processFunction(functionExpression);
      } else {
        if (isFromCurrentFile(jsVariable)) {
          final boolean isTypeScript = DialectDetector.isTypeScript(jsVariable);

          int sizeBefore = myContext.getJSElementsToApply().size();
          // The parent search accepts owners with an initializer, and in TypeScript also owners
          // with a declared type, but not owners that sit inside another destructuring pattern.
          Condition<JSInitializerOwner> condition = owner -> {
            if (isTypeScript) {
              if (JSDestructuringUtil.isDestructuring(owner.getParent())) return false;
              if (owner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)owner).getTypeElement() != null) return true;
            }
            return owner.getInitializer() != null;
          };
          JSInitializerOwner initializerOwner = JSDestructuringUtil.findDestructuringParent(jsVariable, myContext, condition);
          JSExpression initializer = initializerOwner != null ? initializerOwner.getInitializer() : null;

          if (isTypeScript && initializerOwner instanceof JSTypeDeclarationOwner &&
              ((JSTypeDeclarationOwner)initializerOwner).getTypeElement() != null
            ) {
            // A declared type found on the owner counts as guessed unless the variable is itself a
            // destructuring type.
            myContext.setTypeIsGuessed(!isDestructuringType);
            addVariableTypeWithTypeGuard(
              jsVariable,
              expression,
              ((JSTypeDeclarationOwner)initializerOwner).getType(),
              initializerOwner
            );
          } else if (initializer != null) {
            // Outside TypeScript, a type guard at the reference with no base type is applied
            // first; if it gives null, addType ignores it. The initializer is evaluated after it.
            if (!isTypeScript && expression != null) {
              addVariableTypeWithTypeGuard(jsVariable, expression, null, EXPLICIT_TYPE_MARKER_ELEMENT);
            }

            addTypeFromInitializer(initializer, isDestructuringType);
          } else if (variableType == null && jsVariable instanceof JSVariable &&
                     JSPsiImplUtils.isForStatementDeclaration((JSVariable)jsVariable)
            ) {
            // Loop variables of for-in and for-of statements are typed from the collection or as
            // keys.
            PsiElement forOf = JSResolveUtil.findParent(jsVariable);
            variableType = addLoopVariable(expression, jsVariable, (JSForInStatement)forOf);
          } else if (expression != null) {
            boolean hasSomeInfoAboutVar = false;
            // Outside TypeScript, an unqualified reference falls back to the nearest definition
            // found by walking up the tree from it.
            if (expression.getQualifier() == null && !DialectDetector.isTypeScript(expression)) {
              SinkResolveProcessor<?> processor = new SinkResolveProcessor<>(
                expression.getText(), true, new ResolveResultSink(null, expression.getText())
              );
              hasSomeInfoAboutVar = findDef(expression, processor);
            }
            if (!hasSomeInfoAboutVar && variableType == null) {
              JSType guardType = getTypeFromTypeGuard(jsVariable, expression, null);
              if (guardType != null) {
                addType(guardType, EXPLICIT_TYPE_MARKER_ELEMENT);
              } else {
                myTypeProcessor.setUnknownElement(jsVariable);
              }
            }
          }

          // Drops any elements the destructuring parent search pushed.
          while (myContext.getJSElementsToApply().size() > sizeBefore) {
            myContext.popJSElementToApply();
          }
        }
      }
    }

    // Also reports the variable as a namespace unless it is destructured or has a strict explicit
    // type. A declared but non-strict type still contributes the namespace.
    if (!isDestructuringType && (!haveExplicitType || !JSTypeUtils.isStrictType(variableType))) {
      addNamespaceFromQualifiedNamedElement(jsVariable);
    }

    myContext.setTypeIsGuessed(wasGuessed);
    while (myContext.getJSElementsToApply().size() > jsElementsToApplySize) {
      myContext.popJSElementToApply();
    }
  }

  protected JSType modifyTypeForEnumType(@NotNull JSResolvableType typeToResolve, @NotNull JSFieldVariable jsVariable) {
    // Hook for dialects; the default leaves enum-typed variables unchanged.
    return typeToResolve;
  }

  @Nullable
  public static JSType getTypeFromTypeGuard(
    @NotNull JSFieldVariable jsVariable,
    @Nullable JSReferenceExpression expression,
    @Nullable JSType variableType, PsiElement source
  ) {
    // Narrows only when the checker is available at the reference and the variable has a name;
    // otherwise returns the given type, which may be null.
    if (expression != null && JSTypeGuardChecker.isAvailable(expression, variableType)) {
      final String name = jsVariable.getName();
      if (name != null) {
        variableType = JSTypeGuardChecker.createGuard(expression, variableType, source).getNarrowedType();
      }
    }
    return variableType;
  }

  @Nullable
  private JSType getTypeFromTypeGuard(@NotNull JSFieldVariable jsVariable, @Nullable JSReferenceExpression expression, @Nullable JSType variableType) {
    // Uses the element recorded in the context as the guard's source.
    return getTypeFromTypeGuard(jsVariable, expression, variableType, myContext.getSource());
  }

  public void addTypeFromInitializer(final JSExpression initializer, boolean isDestructuringType) {
    // A null-literal initializer with no pending apply elements gives any, not null. Otherwise the
    // initializer is evaluated, through the cache when possible, and marked guessed unless it
    // feeds a destructuring. The flag is not restored here.
    boolean inCall = !myContext.isJSElementsToApplyEmpty();

    if (!inCall && JSSymbolUtil.isNullLiteral(initializer)) {
      addType(JSAnyType.get(initializer, false), initializer);
    } else {
      myContext.setTypeIsGuessed(!isDestructuringType);

      evaluateCachedTypes(initializer);
    }
  }

  private void evaluateDestructuringContainer(@NotNull JSDestructuringContainer destructuringContainer) {
    // The nearest owner with an initializer, a declared type or a parameter position is used, and
    // an element with none of these yields nothing.
    JSInitializerOwner owner = JSDestructuringUtil.findDestructuringParent(
      destructuringContainer,
      myContext, candidate -> candidate.getInitializer() != null || candidate instanceof JSTypeDeclarationOwner &&
                                                                    ((JSTypeDeclarationOwner)candidate).getTypeElement() !=
                                                                    null || candidate instanceof JSParameterListElement
    );

    if (owner == null) return;

    // The checks are not exclusive: an owner can add its declared type, its initializer's type
    // and, for a parameter, either a dynamic import's module or the expected parameter type.
    if (owner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)owner).getTypeElement() != null) {
      addType(((JSTypeDeclarationOwner)owner).getType(), owner);
    }
    if (owner.getInitializer() != null) {
      addTypeFromInitializer(owner.getInitializer(), true);
    }

    if (owner instanceof JSParameterListElement) {
      ES6ImportCall importCall = ES6PsiUtil.getImportCallIfContinuationParameter((JSParameterListElement)owner);
      if (importCall != null) addTypeFromImportCall(importCall);
      else {
        addType(JSContextTypeEvaluator.getParameterType((JSParameterListElement)owner, myContext, JSExpectedTypeKind.EXPECTED), owner);
      }
    }
  }

  /**
   * Hook for dialects; the default returns the type unchanged.
   */
  protected JSType substituteThisType(JSType type, JSFieldVariable jsVariable) {
    return type;
  }

  /**
   * A parameter bound to a module name in an AMD dependency list is typed from the
   * highest-priority modules that name resolves to. A JS file is evaluated as a module, and an
   * implicit AMD name becomes a static named type. Returns true if either kind contributed.
   */
  protected boolean addTypeFromAmdModuleReference(@NotNull JSParameter parameter) {
    boolean result = false;
    JSLiteralExpression amdModuleReference = JSSymbolUtil.getParameterInitializationIfRequireArgument(parameter);

    if (amdModuleReference != null) {
      PsiReference[] references = amdModuleReference.getReferences();
      Collection<PsiElement> modules = JSFileReferencesUtil.getMostPriorityModules(parameter, references);

      for(PsiElement resolve:modules) {
        if (resolve instanceof JSFile) {
          addTypeFromModuleFile((JSFile)resolve);
          result = true;
        } else if (resolve instanceof JSImplicitElement && JSAmdPsiUtil.isAmdModuleName((JSImplicitElement)resolve)) {
          PsiElement parent = resolve.getParent();
          assert parent instanceof JSLiteralExpression;
          String moduleName = ((JSImplicitElement)resolve).getName();
          JSType type = JSNamedType.createType(moduleName, JSTypeSourceFactory.createTypeSource(resolve, true), JSContext.STATIC);
          addType(type, EXPLICIT_TYPE_MARKER_ELEMENT);
          result = true;
        }
      }
    }

    return result;
  }

  /**
   * Hook for dialects; the default treats any non-null type as explicit.
   */
  protected boolean useVariableType(JSType type) {
    return type != null;
  }

  /**
   * Compares original files, so an editing copy of a file matches its original. The processed
   * expression is used if set, else the target file. Returns false when both are null.
   */
  public boolean isFromCurrentFile(@NotNull PsiElement element) {
    PsiElement context = myContext.getProcessedExpression();
    if (context == null)  context = myContext.targetFile;
    return context != null && context.getContainingFile().getOriginalFile()
      .isEquivalentTo(element.getContainingFile().getOriginalFile());
  }

  private void evaluateCachedTypes(@NotNull JSExpression expression) {
    // A cached result is computed with an empty stack, so it cannot stand for an expression with
    // pending apply elements. Those expressions are evaluated directly.
    if (!myContext.isJSElementsToApplyEmpty()) {
      doEvaluateTypes(expression, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
      return;
    }

    // A null result means the guard blocked, and nothing is added.
    JSTypeEvaluationResult result = getExpressionType(expression);
    if (result != null) {
      List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();

      for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
        addTypeEvaluationResultElement(element);
      }
    }
  }

  /**
   * Requires an instance element on top of the stack. The default delegates to
   * addTypeFromClassCandidate, which does nothing in this class.
   */
  protected boolean processInstanceContextForClass(@NotNull JSClass jsClass) {
    final JSApplyContextElement peek = myContext.peekJSElementToApply();
    assert peek instanceof JSApplyInstanceContextElement;
    addTypeFromClassCandidate(jsClass);

    return true;
  }

  /**
   * The order of the checks matters. Merged types come before other implicit elements, classes
   * under an instance element come before plain classes, and the dialect hook comes before
   * functions and plain named elements.
   */
  protected boolean addTypeFromElementResolveResult(PsiElement resolveResult, boolean hasSomeType) {
    if (resolveResult instanceof TypeScriptMergedTypeImplicitElement) {
      final PsiElement explicitElement = ((TypeScriptMergedTypeImplicitElement)resolveResult).getExplicitElement();
      JSType jsType = ((TypeScriptMergedTypeImplicitElement)resolveResult).getJSType();
      final JSApplyContextElement elementToApply = myContext.peekJSElementToApply();

      boolean inCall = elementToApply instanceof JSApplyCallElement ||
                       elementToApply instanceof JSApplyInstanceContextElement &&
                       ((JSApplyInstanceContextElement)elementToApply).getNewExpression() != null;

      // A merged function reached through a call or new has its generics bound at that site. A
      // merged field is narrowed by type guards at the processed reference.
      if (inCall && explicitElement instanceof JSFunction) {
        JSExpression methodExpression = elementToApply instanceof JSApplyCallElement
                                        ? ((JSApplyCallElement)elementToApply).getMethodExpression()
                                        : ((JSApplyInstanceContextElement)elementToApply).getNewExpression();

        jsType = JSDialectSpecificHandlersFactory
          .forElement(methodExpression)
          .getGenericTypeEvaluator()
          .evaluateGenerics(jsType, methodExpression, explicitElement);
      }

      JSReferenceExpression processedExpression = myContext.getProcessedExpression();
      if (processedExpression != null && explicitElement instanceof JSFieldVariable) {
        jsType = getTypeFromTypeGuard(((JSFieldVariable)explicitElement), processedExpression, jsType);
      }
      addType(jsType, explicitElement == null ? null : explicitElement.getParent());
      return true;
    } else if (resolveResult instanceof JSImplicitElement) {
      final JSImplicitElement implicitElement = (JSImplicitElement)resolveResult;
      boolean typeAdded = false;

      // A local implicit element carries its own type, which is added with its parent as the
      // source.
      if (resolveResult instanceof JSLocalImplicitElementImpl) {
        addType(((JSLocalImplicitElementImpl)resolveResult).getJSType(), resolveResult.getParent());
        return true;
      }

      String typeString = implicitElement.getTypeString();
      if (typeString != null) {
        JSType type = JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(resolveResult, true));
        addType(type, resolveResult);
        typeAdded = true;
      }

      // Because an added type string makes this condition false, the namespace branch below runs
      // as well, so such elements contribute both a type and a namespace.
      if (!typeAdded && implicitElement.getType().providesNamespace()) {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolveResult, implicitElement.isNamespaceExplicitlyDeclared());

        JSType jsType = JSNamedType.createType(implicitElement.getQualifiedName(), typeSource, JSContext.STATIC);
        addType(jsType, resolveResult);
      } else {
        JSNamespace namespace = new JSNamespaceImpl(
          JSQualifiedNameImpl.fromQualifiedNamedElement(implicitElement),
          JSContext.STATIC,
          implicitElement.isNamespaceExplicitlyDeclared()
        );
        addNamespace(namespace, resolveResult);
      }
      return true;
    } else if (resolveResult instanceof JSProperty) {
      hasSomeType |= addTypeFromProperty((JSProperty)resolveResult);
    } else if (resolveResult instanceof JSClass && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
      hasSomeType = processInstanceContextForClass((JSClass)resolveResult);
    } else if (resolveResult instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult);
      hasSomeType = true;
    } else if (resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor() &&
               resolveResult.getParent() instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult.getParent());
      hasSomeType = true;
    } else if (resolveResult instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)resolveResult, false);
    } else if (resolveResult instanceof JSDefinitionExpression) {
      JSType parameterType = null;
      final PsiElement resolveResultParent;
      // The variable expression of a for-in or for-of statement is typed as a loop variable. Other
      // definitions, or loops that yield no type, fall back to the definition's own type rules.
      if ((resolveResultParent = resolveResult.getParent()) instanceof JSForInStatement &&
          resolveResult == ((JSForInStatement)resolveResultParent).getVariableExpression()
        ) {
        parameterType = addLoopVariable(
          myContext.getProcessedExpression(), resolveResult, (JSForInStatement)resolveResultParent
        );
      }
      if (parameterType == null) addTypeFromDefExpr((JSDefinitionExpression)resolveResult);
      hasSomeType = true;
    } else if (addTypeFromDialectSpecificElements(resolveResult)) {
      hasSomeType = true;
    } else if (resolveResult instanceof JSFunction) {
      if (processFunction((JSFunction)resolveResult)) hasSomeType = true;
    }
    else if (resolveResult instanceof JSNamedElement) {
      String name = getElementQName((JSNamedElement)resolveResult);

      if (name != null) {
        JSType jsType = JSNamedType.createType(name, JSTypeSourceFactory.createTypeSource(resolveResult), JSContext.STATIC);
        addType(jsType, resolveResult);
      }
    } else if (resolveResult instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression((JSExpression)resolveResult);
      hasSomeType = true;
    } else if (resolveResult instanceof JsonElement) {
      applyContextAndProcessResolvedElement(resolveResult);
      hasSomeType = true;
    } else if (resolveResult instanceof JSFile) {
      addTypeFromModuleFile((JSFile)resolveResult);
      hasSomeType = true;
    }

    // The element is marked unknown when hasSomeType is still false, which includes branches such
    // as object literals and plain named elements that never set it, unless an earlier result did.
    if (!hasSomeType) {
      if (resolveResult != null) {
        myTypeProcessor.setUnknownElement(resolveResult);
      }
    }
    return hasSomeType;
  }

  /**
   * A declared type is added first. A record type still lets the initializer add detail, while any
   * other declared type stops there. Without a declared type, an initializer reference resolved in
   * the file is used and stops further evaluation.
   */
  private boolean addTypeFromProperty(@NotNull JSProperty property) {
    boolean typeAdded = false;
    boolean skipEvaluatingProps = false;
    JSType jsType = property.getType();

    if (jsType != null) {
      addType(jsType, property);
      typeAdded = true;
      skipEvaluatingProps = !(jsType instanceof JSRecordType);
    } else {
      if (tryAddTypeFromInitializerReference(property)) {
        typeAdded = true;
        skipEvaluatingProps = true;
      }
    }

    if (!skipEvaluatingProps) {
      final JSFunction functionInitializer = property.tryGetFunctionInitializer();
      final JSObjectLiteralExpression objectLiteralExpression = property.getObjectLiteralExpressionInitializer();
      // A function initializer that is not an accessor, or an object-literal initializer, makes
      // the property usable as a namespace. Outside TypeScript it is then reported as a static
      // type named by its qualified name.
      final boolean providesNamespace = functionInitializer != null &&
                                        !functionInitializer.isGetProperty() &&
                                        !functionInitializer.isSetProperty() ||
                                        objectLiteralExpression != null;
      String qualifiedName;
      final boolean isTypeScript = DialectDetector.isTypeScript(property);

      if (!isTypeScript && providesNamespace && (qualifiedName = property.getQualifiedName()) != null) {
        JSType type = JSNamedType.createType(qualifiedName, JSTypeSourceFactory.createTypeSource(property, false), JSContext.STATIC);

        addType(type, property);
        typeAdded = true;
      }
      if (functionInitializer != null || objectLiteralExpression != null) {
        boolean wasGuessed = myContext.isTypeGuessed();
        // Initializer-based results are marked guessed outside TypeScript and explicit in
        // TypeScript. The previous flag is restored afterwards.
        myContext.setTypeIsGuessed(!isTypeScript);

        if (functionInitializer != null) typeAdded |= processFunction(functionInitializer);
        else addTypeFromObjectLiteralExpression(objectLiteralExpression, false);

        myContext.setTypeIsGuessed(wasGuessed);
      } else {
        JSExpression value;
        // Other values are evaluated only for properties in the current file.
        if (isFromCurrentFile(property) && (value = property.getValue()) != null) {
          evaluateCachedTypes(value);
        }
      }
    }
    return typeAdded;
  }

  protected void addNamespaceFromQualifiedNamedElement(@NotNull JSQualifiedNamedElement element) {
    // The namespace is static and not explicitly declared, and it is local only for local
    // variables.
    boolean isLocal = (element instanceof JSVariable) && ((JSVariable)element).isLocal();
    JSNamespace namespace = new JSNamespaceImpl(JSQualifiedNameImpl.fromQualifiedNamedElement(element), JSContext.STATIC, false, isLocal);
    addNamespace(namespace, element);
  }

  /**
   * Hook for dialects; does nothing here, so classes contribute only through subclasses.
   */
  protected void addTypeFromClassCandidate(@NotNull final JSClass resolveResult) {
  }

  @Nullable
  private JSType addLoopVariable(
    @Nullable final JSReferenceExpression expression,
    @NotNull PsiElement element,
    @Nullable final JSForInStatement forInStatement) {
    // for-each and for-of loops give each component type of the collection, narrowed by guards,
    // and return the first or null. for-in loops give a key string type that counts as explicit
    // only in TypeScript.
    if (forInStatement == null) return null;
    if (forInStatement.isForEach()) {
      List<JSType> types = getComponentTypeFromArrayExpression(
        expression,
        forInStatement.getCollectionExpression()
      );

      final JSReferenceExpression processedExpression = myContext.getProcessedExpression();
      for(JSType type:types) {
        addVariableTypeWithTypeGuard(element, processedExpression, type, expression);
      }
      return ContainerUtil.getFirstItem(types);
    } else {
      JSType parameterType = new JSForInStringType(
        JSTypeSourceFactory.createTypeSource(element, DialectDetector.isTypeScript(element)),
        JSTypeContext.INSTANCE
      );

      addVariableTypeWithTypeGuard(element, myContext.getProcessedExpression(), parameterType, element);
      return parameterType;
    }
  }

  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    return false;
  }

  /**
   * Adds every component type found. Returns it only when exactly one was found, and null for none
   * or for a union.
   */
  @Nullable
  public final JSType addComponentTypeFromArrayExpression(@Nullable JSExpression rawqualifier, @Nullable JSExpression collectionExpression) {
    List<JSType> types = getComponentTypeFromArrayExpression(rawqualifier, collectionExpression);
    for(JSType type:types) addType(type, rawqualifier);
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  @NotNull
  protected List<JSType> getComponentTypeFromArrayExpression(
    @Nullable JSExpression rawqualifier,
    @Nullable JSExpression collectionExpression) {
    // A missing collection expression, or one the guard is already evaluating, yields an empty
    // list.
    if (collectionExpression == null) return ContainerUtil.emptyList();

    JSTypeEvaluationResult result = getExpressionType(collectionExpression);
    if (result == null) return ContainerUtil.emptyList();

    List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
    JSType tp = JSTypeUtils.getValuableType(result.getType());

    if (myTypeProcessor instanceof ResolveProcessor) {
      int index = -1;

      // Only a non-negative integer literal that fits in an int picks an element. Example: [a, {x:
      // 1}][1] picks the object literal, while a fractional literal such as 1.5 arrives as Double
      // and leaves the index at -1.
      if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
        JSExpression indexExpression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();
        if (indexExpression instanceof JSLiteralExpression && ((JSLiteralExpression)indexExpression).isNumericLiteral()) {
          Object value = ((JSLiteralExpression)indexExpression).getValue();
          assert value instanceof Double || value instanceof Long : indexExpression.getText();

          if (value instanceof Long &&
              (Long)value >= 0 &&
              (Long)value <= Integer.MAX_VALUE) {
            index = Math.toIntExact((Long)value);
          }
        }
      }

      boolean processed = false;
      for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
        PsiElement source = element.getSource();
        // A JSON file is replaced by its top-level value, so JSON arrays and array literals are
        // handled alike.
        if (source instanceof JsonFile) source = ((JsonFile)source).getTopLevelValue();
        if (source instanceof JSArrayLiteralExpression) {
          final JSExpression[] expressions = ((JSArrayLiteralExpression)source).getExpressions();
          if (index >= 0 && index < expressions.length) {
            addTypeFromElementResolveResult(expressions[index], false);
            processed = true;
          } else {
            for(JSExpression expr:expressions) {
              if (expr instanceof JSObjectLiteralExpression) {
                addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)expr, false);
                processed = true;
              }
            }
          }
        }
        else if (source instanceof JsonArray) {
          List<JsonValue> values = ((JsonArray)source).getValueList();
          if (index >= 0 && index < values.size()) {
            applyContextAndProcessResolvedElement(values.get(index));
            processed = true;
          }
        }
      }

      // A tuple type gives its element at the index only when no source element was processed
      // above.
      if (!processed && tp instanceof JSTupleTypeImpl) {
        final List<JSType> types = ((JSTupleTypeImpl)tp).getTypes();
        if (index >= 0 && index < types.size()) {
          return Collections.singletonList(types.get(index));
        }
      }
    }

    // Otherwise the component is read from the collection's type.
    List<JSType> componentTypeFromProcessor = getComponentTypeFromProcessor(rawqualifier, tp);
    return componentTypeFromProcessor;
  }

  /**
   * Adds the components only when a type was given and returns the single component or null, like
   * addComponentTypeFromArrayExpression.
   */
  @Nullable
  public final JSType addComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType tp) {
    List<JSType> types = getComponentTypeFromProcessor(rawqualifier, tp);
    for(JSType type:types) {
      if (tp != null) addType(type, rawqualifier);
    }
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  @NotNull
  protected List<JSType> getComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType tp) {
    tp = JSTypeUtils.getValuableType(tp);
    if (tp != null) {
      // A union is split: example string[] | number[] gives [string, number]. Each option is
      // handled by this same method.
      if (tp instanceof JSCompositeTypeImpl) {
        ArrayList<JSType> result = ContainerUtil.newArrayList();
        for (JSType typeOption : ((JSCompositeTypeImpl)tp).getTypes()) {
          result.addAll(getComponentTypeFromProcessor(rawqualifier, typeOption));
        }
        return result;
      }

      JSTypeSource source = tp.getSource();
      JSType component = JSTypeUtils.getIndexableComponentType(tp);

      // A type that cannot be indexed gives any. The component stays strict only if both the
      // container and the component are strict.
      if (component == null) component = JSAnyType.get(rawqualifier, false);
      component = JSTypeUtils.copyWithStrict(component, source.isStrict() && component.getSource().isStrict());

      return Collections.singletonList(component);
    }
    return ContainerUtil.emptyList();
  }

  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawqualifier) {
    JSType type = getTypeFromConstant(rawqualifier);
    if (type != null) {
      // A string literal type may be replaced, first by a tagged-literal key type and then by a
      // key type from the contextual type; the first match wins. Expressions that are not
      // constants are marked unknown.
      if (type instanceof JSStringLiteralTypeImpl) {
        PsiElement parent = rawqualifier.getParent();
        JSType keyType = TypeScriptLiteralKeyUtil.modifyStringLiteralTypeForTaggedLiteralType(
          rawqualifier,
          (JSStringLiteralTypeImpl)type, parent
        );
        if (keyType != null) {
          addType(keyType, rawqualifier);
          return;
        }
        keyType = TypeScriptLiteralKeyUtil.modifyStringLiteralTypeByContextualType(rawqualifier, (JSStringLiteralTypeImpl)type);
        if (keyType != null) {
          addType(keyType, rawqualifier);
          return;
        }
      }
      addType(type, rawqualifier);
    }
    else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  @Nullable
  public static JSType getTypeFromConstant(@NotNull JSExpression rawqualifier) {
    String type;
    // The type is chosen by the literal's first token alone. The == comparisons further down work
    // because type only ever holds one of the interned string constants assigned here.
    final ASTNode child = rawqualifier.getNode().getFirstChildNode();
    IElementType constantType = child.getElementType();

    if (constantType == JSTokenTypes.STRING_LITERAL || constantType == JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL || constantType == JSTokenTypes.BACKQUOTE) {
      type = "string";
    }
    else if (constantType == JSTokenTypes.NUMERIC_LITERAL) {
      type = "number";
    }
    else if (constantType == JSTokenTypes.REGEXP_LITERAL) {
      type = "RegExp";
    }
    else if (constantType == JSTokenTypes.XML_START_TAG_START) {
      type = "XML";
    }
    else if (constantType == JSTokenTypes.XML_START_TAG_LIST) {
      type = "XMLList";
    }
    else if (constantType == JSTokenTypes.TRUE_KEYWORD || constantType == JSTokenTypes.FALSE_KEYWORD) {
      type = "boolean";
    }
    else if (constantType == JSTokenTypes.NULL_KEYWORD && !DialectDetector.isActionScript(rawqualifier)) {
      type = "null";
    }
    else if (constantType == JSTokenTypes.UNDEFINED_KEYWORD && !DialectDetector.isActionScript(rawqualifier)) {
      type = "undefined";
    }
    else {
      type = null;
    }

    // In ActionScript a numeric literal without a dot is int, so 3 is int and 3.0 is number.
    if (type == "number" && DialectDetector.isActionScript(rawqualifier)) {
      String text = child.getText();
      if (text.indexOf('.') == -1) {
        type = "int";
      }
    }

    // Big-integer literals become BigInt only where the dialect supports that feature.
    if (type == "number" && rawqualifier instanceof JSLiteralExpression &&
        ((JSLiteralExpression)rawqualifier).isBigInteger() &&
        DialectDetector.hasFeature(rawqualifier, JSLanguageFeature.BIG_INT)) {
      type = "BigInt";
    }

    // TypeScript and JSX files have no XML literal types, so these give null.
    if (("XMLList" == type || "XML" == type) &&
        (DialectDetector.isTypeScript(rawqualifier) || DialectDetector.isJSX(rawqualifier))
      ) {
      type = null;
    }

    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true, false);
    if ("string" == type) {
      String text = child.getText();
      // Strips the first and last character, so "ab" gives the literal type ab. A template
      // literal's first token is only the backquote, so its text is shorter than two and it falls
      // through to the plain string type.
      if (text.length() >= 2) {
        return new JSStringLiteralTypeImpl(text.substring(1, text.length() - 1), false, typeSource);
      }
    } else if ("number" == type) {
      String text = child.getText();
      // Numeric literal types exist only in TypeScript. The original text is kept, and text that
      // JSNumberParser cannot parse falls through to the plain number type.
      if (text.length() > 0 && DialectDetector.isTypeScript(rawqualifier)) {
        Double literal = JSNumberParser.tryParseNumericValue(text, true);

        if (literal != null) {
          return new JSNumberLiteralTypeImpl(literal, false, typeSource, text);
        }
      }
    } else if ("boolean" == type) {
      String text = child.getText();
      // Boolean literal types exist only in TypeScript; elsewhere the result is the named boolean
      // type.
      if (("true".equals(text) || "false".equals(text)) && DialectDetector.isTypeScript(rawqualifier)) {
        return new JSBooleanLiteralTypeImpl("true".equals(text), false, typeSource);
      }
    }
    return type != null ? JSNamedType.createType(type, typeSource, JSContext.INSTANCE) : null;
  }

  /**
   * Adds types from well-known call patterns outside TypeScript. When the chain starts at $ or
   * jQuery.$ it adds the jQuery type. When a call is pending, that call is taken off the stack, so
   * $(...) yields jQuery itself rather than a return type. Returns true if anything was added.
   */
  private boolean addAdditionalTypes(@NotNull JSReferenceExpression localQualifier, @NotNull JSReferenceExpression qualifier) {
    boolean hasSomeType = false;
    if (DialectDetector.isTypeScript(localQualifier)) return false;

    String localQualifierText = localQualifier.getText();

    if ("$".equals(localQualifierText) || "jQuery.$".equals(localQualifierText)) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();

      Runnable addTypeRunnable = () -> {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(localQualifier, false);
        addType(JSNamedType.createType("jQuery", typeSource, JSContext.UNKNOWN), localQualifier);
      };

      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      }
      else {
        addTypeRunnable.run();
      }

      hasSomeType  = true;
    }

    // A reference whose text is exactly $ also gives HTMLElement, so $(...) yields both jQuery and
    // HTMLElement. A getComponentById reference is looked up as a tag instead.
    if ("$".equals(qualifier.getText())) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();

      Runnable addTypeRunnable = () -> {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(localQualifier, false);
        addType(JSNamedType.createType("HTMLElement", typeSource, JSContext.UNKNOWN), localQualifier);
      };

      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      }
      else {
        addTypeRunnable.run();
      }

      hasSomeType = true;
    } else if ("getComponentById".equals(qualifier.getReferencedName())) {
      hasSomeType |= tryAddBindowsType(qualifier);
    }

    return hasSomeType;
  }

  /**
   * Applies only to a call with a literal first argument inside a file whose context file passes
   * the tag-context builder's XML check. The first implicit element named by the unquoted argument
   * that sits inside an XML tag gives a named type from that tag. The type goes straight to the
   * processor, without applying pending elements.
   */
  private boolean tryAddBindowsType(JSReferenceExpression qualifier) {
    PsiElement element = qualifier.getParent();
    if (!(element instanceof JSCallExpression)) return false;

    final JSArgumentList argumentList = ((JSCallExpression)element).getArgumentList();
    if (argumentList == null) return false;

    JSExpression[] expressions = argumentList.getArguments();
    if (expressions.length == 0 || !(expressions[0] instanceof JSLiteralExpression)) return false;

    String val = StringUtil.unquoteString(expressions[0].getText());
    PsiElement contextElement = qualifier.getContainingFile().getContext();

    if (contextElement != null) {
      PsiFile containingFile = contextElement.getContainingFile();

      if (JSTagContextBuilder.isBindowsXml(containingFile)) {
        JSIndexContent content = JSIndexContent.get(containingFile);

        Collection<JSImplicitElementsIndex.JSElementProxy> proxies = content.getImplicitElements().get(val);
        if (proxies != null) {
          for (JSImplicitElementsIndex.JSElementProxy proxy : proxies) {
            PsiElement elementAtOffset = proxy.toOffsetBasedImplicitElement(containingFile).getElementAtOffset();

            if (elementAtOffset != null) {
              final XmlTag tag = PsiTreeUtil.getParentOfType(elementAtOffset, XmlTag.class);
              if (tag != null) {
                JSType type = JSNamedType.createType(
                  JSTagContextBuilder.getTypeName(tag),
                  JSTypeSourceFactory.createTypeSource(elementAtOffset), JSContext.UNKNOWN
                );
                myTypeProcessor.process(type, myContext, elementAtOffset);
                return true;
              }
            }
          }
        }
      }
    }

    return false;
  }

  @Nullable
  private static String getElementQName(final JSNamedElement psiElement) {
    String name = null;
    if (psiElement instanceof JSQualifiedNamedElement) {
      name = ((JSQualifiedNamedElement)psiElement).getQualifiedName();
    }
    if (name == null) {
      name = psiElement.getName();
    }
    return name;
  }

  private void addTypeFromObjectLiteralExpression(final JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
    JSApplyContextElement peek = myContext.peekJSElementToApply();

    // With a destructuring property pending, a rest property takes the literal's record type
    // filtered by that property. A named property is looked up in the literal and yields nothing
    // when missing. Both run with that element off the stack.
    if (peek instanceof JSApplyPropertyElement) {
      myContext.processWithoutTopJSElementToApply((Runnable)() -> {
        final JSDestructuringProperty destructuringProperty = ((JSApplyPropertyElement)peek).getProperty();

        if (destructuringProperty.isRest()) {
          JSType recordTypeForRest = getObjectLiteralType(expression, evaluatePropertyTypes);
          JSApplyContextUtil.processDestructuringProperty((JSApplyPropertyElement)peek, recordTypeForRest, (newType, newElement) -> {
            addType(newType,  newElement);
          });
        } else {
          final JSProperty property = expression.findProperty(destructuringProperty.getName());
          if (property != null) addTypeFromProperty(property);
        }
      });
      return;
    }

    // Otherwise the record type goes straight to the processor, so pending apply elements other
    // than a destructuring property are not applied.
    JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);

    myTypeProcessor.process(recordType, myContext, expression);
  }

  @NotNull
  protected JSType getObjectLiteralType(JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
    // ActionScript object literals are simply Object. Elsewhere a fresh record type is built, with
    // an explicit source only in TypeScript.
    if (DialectDetector.isActionScript(expression)) {
      final JSObjectType type = new JSObjectType(JSTypeSourceFactory.createTypeSource(expression, false), JSTypeContext.UNKNOWN);
      return type;
    }

    JSElement[] properties = expression.getPropertiesIncludingSpreads();
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(expression, DialectDetector.isTypeScript(expression));
    ArrayList<JSRecordType.TypeMember> typeMembers = new ArrayList<>();
    ArrayList<JSType> syntheticStringIndexerTypes = ContainerUtil.newArrayList();
    ArrayList<JSType> syntheticNumericIndexerTypes = ContainerUtil.newArrayList();
    boolean hasComputedProps = false;

    for(JSElement property:properties) {
      if (property instanceof JSProperty) {
        JSRecordType.TypeMember type = getTypeFromSimplePropertyValue((JSProperty)property, evaluatePropertyTypes);
        if (type != null) {
          typeMembers.add(type);
        }

        // Index signatures are added only when some property has a computed name, and then every
        // property with a plain name also feeds the string index value type. Example: {a: 1, [k]:
        // "s"} with a string k gives a string index over the widened types of both properties.
        boolean hasComputedName = false;
        if (property instanceof JSComputedPropertyNameOwner) {
          final ES6ComputedName computedPropertyName = ((JSComputedPropertyNameOwner)property).getComputedPropertyName();
          if (computedPropertyName != null) {
            hasComputedName = true;
            hasComputedProps = true;

            JSExpression jsExpression = computedPropertyName.getExpression();
            JSType propNameType = JSResolveUtil.getExpressionJSType(jsExpression);
            JSType propNameValuableType = JSTypeUtils.getValuableType(propNameType);

            if (propNameValuableType instanceof JSStringType) {
              syntheticStringIndexerTypes.add(getWidenedPropertyType(property));
            }
            if (propNameValuableType instanceof JSNumberType) {
              // numeric names go to both the numeric and the string index signature
              syntheticNumericIndexerTypes.add(getWidenedPropertyType(property));
              syntheticStringIndexerTypes.add(getWidenedPropertyType(property));
            }
          }
        }
        if (!hasComputedName) {
          syntheticStringIndexerTypes.add(getWidenedPropertyType(property));
        }
      } else if (property instanceof JSSpreadExpression) {
        // Spreads add the members of the spread value's record type, and only when property types
        // are being evaluated.
        if (evaluatePropertyTypes) {
          JSType spreadType = getObjectLiteralPropertyValueType(((JSSpreadExpression)property).getExpression());
          if (spreadType != null) typeMembers.addAll(spreadType.asRecordType().getTypeMembers());
        }
      }
    }

    if (hasComputedProps && syntheticStringIndexerTypes.size() > 0) {
      typeMembers.add(new JSRecordTypeImpl.IndexSignatureImpl(
        new JSStringType(true, typeSource, JSTypeContext.INSTANCE),
        JSCompositeTypeImpl.optimizeTypeIfComposite(new JSCompositeTypeImpl(typeSource, syntheticStringIndexerTypes)),
        (PsiElement)null
      ));
    }

    if (hasComputedProps && syntheticNumericIndexerTypes.size() > 0) {
      typeMembers.add(new JSRecordTypeImpl.IndexSignatureImpl(
        new JSNumberType(true, typeSource, JSTypeContext.INSTANCE),
        JSCompositeTypeImpl.optimizeTypeIfComposite(new JSCompositeTypeImpl(typeSource, syntheticNumericIndexerTypes)),
        (PsiElement)null
      ));
    }

    final JSFreshObjectLiteralTypeImpl type = new JSFreshObjectLiteralTypeImpl(typeSource, typeMembers);
    return type;
  }

  @Nullable
  private static JSType getWidenedPropertyType(JSElement property) {
    return JSTypeUtils.expandEnumLiteralIfNeeded(JSTypeUtils.widenLiteralTypes(((JSProperty)property).getType()));
  }

  @Nullable
  private JSRecordType.TypeMember getTypeFromSimplePropertyValue(@NotNull final JSProperty property, boolean evaluatePropertyTypes) {
    // A property without a name uses its computed name without brackets, and one with neither gets
    // no member. With evaluation off, the member is kept with a null type.
    final String name = property.getName() != null ?
                        property.getName() :
                        property instanceof JSComputedPropertyNameOwner ?
                        JSPsiImplUtils.getComputedPropertyNameWithoutBrackets((JSComputedPropertyNameOwner)property) :
                        null;
    if (name == null) return null;
    JSType type = null;
    if (evaluatePropertyTypes) {
      // Methods get their full function type, and other properties get the type of their value.
      if (property instanceof ES6FunctionProperty) { // methods get their full function type, other properties the type of their value
        type = TypeScriptTypeParser.buildFunctionType((JSFunction)property);
      }
      else {
        type = getObjectLiteralPropertyValueType(property.getValue());
      }
    }
    return new JSRecordTypeImpl.PropertySignatureImpl(name, type, false, property);
  }

  private JSType getObjectLiteralPropertyValueType(@Nullable JSExpression expression) {
    // Value types are computed under the OBJECT_LITERAL_PROPERTY_VALUE guard and widened.
    return getExpressionTypeWithGuard(expression, JSEvaluateContext.JSEvaluationPlace.OBJECT_LITERAL_PROPERTY_VALUE, true);
  }

  /**
   * Walks up the tree from the reference with the given processor. Only a definition expression
   * found this way counts, and its type is added.
   */
  private boolean findDef(@NotNull JSReferenceExpression qualifier, @NotNull SinkResolveProcessor processor) {
    final PsiElement parent = qualifier.getParent();
    JSResolveUtil.treeWalkUp(processor, qualifier, parent, qualifier);
    final PsiElement jsElement = processor.getResult();
    if (jsElement instanceof JSDefinitionExpression) {
      addTypeFromDefExpr((JSDefinitionExpression)jsElement);
      return true;
    }
    return false;
  }

  private void addTypeFromDefExpr(@NotNull JSDefinitionExpression psiElement) {
    // A declared type is added, and a strict one ends handling.
    final JSType jsType = psiElement.getType();
    if (jsType != null) {
      addType(jsType, psiElement);
      if (jsType.getSource().isStrict()) return;
    }

    JSFunctionExpression initializer = psiElement.tryGetFunctionExpressionInitializer();
    // A function-expression initializer is evaluated as a function only when apply elements are
    // pending; if that yields a type, handling ends.
    final boolean canHaveType = initializer != null && !myContext.isJSElementsToApplyEmpty();
    if (canHaveType) {
      if (processFunction(initializer)) {
        return;
      }
    }
    // The initializer is evaluated only when the type is not already guessed. In the current file
    // that is the rightmost operand of a chain, so in a = b = expr it is expr; elsewhere it is the
    // initializer reference.
    final boolean evaluateInitializer = !myContext.isTypeGuessed();
    if (evaluateInitializer) {
      boolean initializerProcessed = false;

      if (isFromCurrentFile(psiElement)) {
        final JSExpression expr = JSPsiImplUtils.getRightmostOperand(psiElement);

        if (expr != null) {
          evaluateCachedTypes(expr);
          initializerProcessed = true;
        }
      }

      if (!initializerProcessed) {
        tryAddTypeFromInitializerReference(psiElement);
      }
    }


    // The definition is marked unknown when it had no declared type and no pending apply elements,
    // even if an initializer added types above.
    if (!canHaveType && jsType == null) {
      myTypeProcessor.setUnknownElement(psiElement);
    }

    final String type = psiElement.getQualifiedName();
    // An explicitly declared namespace is reported in instance or static context to match the top
    // of the stack. A doc comment with a namespace tag makes it explicit and gives it the marker
    // source.
    if (psiElement.isNamespaceExplicitlyDeclared() && type != null) {
      JSContext jsContext = myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement ? JSContext.INSTANCE : JSContext.STATIC;
      final JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(psiElement);
      final boolean explicitType = comment != null && comment.hasNamespaceTag();
      JSNamespace namespace = new JSNamespaceImpl(
        JSQualifiedNameImpl.fromQualifiedName(type),
        jsContext,
        explicitType
      );

      addNamespace(namespace, explicitType ? EXPLICIT_TYPE_MARKER_ELEMENT : psiElement);
    }
  }

  private boolean tryAddTypeFromInitializerReference(@NotNull PsiElement resolveResult) {
    // Reads the initializer text from a definition, a property or a variable. Quoted strings are
    // skipped, and only text that resolves locally to a named element is followed. Returns true
    // for such an element even if the guard blocks its evaluation.
    String initializerReference = resolveResult instanceof JSDefinitionExpression ? ((JSDefinitionExpression)resolveResult).getInitializerReference() :
                                  resolveResult instanceof JSProperty? ((JSProperty)resolveResult).getInitializerReference():
                                  resolveResult instanceof JSVariable? ((JSVariable)resolveResult).getLiteralOrReferenceInitializerText():null;
    if (initializerReference != null && !StringUtil.isQuotedString(initializerReference)) {
      PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(initializerReference, resolveResult);

      if (localResolve instanceof JSNamedElement) {
        processItem(localResolve, JSEvaluateContext.JSEvaluationPlace.DEFAULT, e -> addTypeFromResolveResult(e, false));
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Gives the type of the chosen operand, or marks the whole expression unknown.
   */
  private void simpleEvalType(JSExpression rawqualifier, JSExpression lOperand) {
    final JSType evaluatedType = JSResolveUtil.getExpressionJSType(lOperand);
    if (evaluatedType != null) {
      addType(evaluatedType, rawqualifier);
    }
    else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  protected  <T extends PsiElement> boolean processItem(
    @NotNull T resolve,
    @NotNull JSEvaluateContext.JSEvaluationPlace place,
    @NotNull Consumer<T> runnable) {
    // When the guard blocks, a QualifiedItemProcessor is marked Undefined, so the blocked lookup
    // is reported as unresolved rather than empty. Returns false in that case.
    if (!processWithEvaluationGuard(resolve, place, runnable)) {
      if (myTypeProcessor instanceof QualifiedItemProcessor) {
        ((QualifiedItemProcessor)myTypeProcessor).resolved = QualifiedItemProcessor.TypeResolveState.Undefined;
      }
      return false;
    }
    return true;
  }

  public static boolean canEvaluateTypeOfType(@NotNull PsiElement element) {
    // Checks whether the element is free to evaluate at the TYPEOF_TYPE place.
    return canProcessWithEvaluationGuard(element, JSEvaluateContext.JSEvaluationPlace.TYPEOF_TYPE);
  }

  public static boolean canProcessWithEvaluationGuard(@NotNull PsiElement element, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    final JSRecursionGuard context = recursionGuardHolder.get();
    // A thread with no guard has nothing in progress, so any element may be processed.
    return context == null || !context.isAlreadyProcessingItem(element, place);
  }

  /**
   * The outermost call creates the guard and never blocks. A nested call with an (element, place)
   * pair already in progress returns false without running. Example: a variable whose initializer
   * names the same variable stops at the second entry.
   */
  public static <T extends PsiElement> boolean processWithEvaluationGuard(@NotNull T element, @NotNull JSEvaluateContext.JSEvaluationPlace place, @NotNull Consumer<T> runnable) {
    JSRecursionGuard context = recursionGuardHolder.get();
    boolean created = false;

    if (context == null) {
      created = true;
      context = new JSRecursionGuard();

      recursionGuardHolder.set(context);
    }

    if (!created && context.isAlreadyProcessingItem(element, place)) return false;
    try {
      context.addProcessingItem(element, place);
      runnable.accept(element);
      return true;
    }
    finally {
      // The pair is removed, and a guard this call created is cleared, in finally, so an exception
      // leaves no stale entries that would block later work on the thread.
      context.removeProcessingItem(element, place);
      if (created) recursionGuardHolder.set(null);
    }
  }

  @Nullable
  public JSType getExpressionTypeWithGuard(@Nullable final JSExpression expression, @NotNull JSEvaluateContext.JSEvaluationPlace place, boolean widenIfNeeded) {
    // Returns null for a null expression or when the guard blocks. Otherwise returns the
    // expression's type, widened by the contextual rules when asked.
    if (expression == null) return null;

    Ref<JSType> ref = Ref.create();
    processWithEvaluationGuard(expression, place, (el)-> {
      final JSType expressionJSType = JSResolveUtil.getExpressionJSType(expression);
      ref.set(widenIfNeeded ? widenExpressionTypeByContextualType(el, DialectDetector.isTypeScript(el), expressionJSType): expressionJSType);
    });
    return ref.get();
  }

  /**
   * Key under which each expression's cached evaluation result is stored.
   */
  private static final Key<ParameterizedCachedValue<JSTypeEvaluationResult, JSExpression>> CACHE_KEY_EXPRESSION_TYPE =
    Key.create("js.evaluator.expression.type");


  private static final ParameterizedCachedValueProvider<JSTypeEvaluationResult, JSExpression> CACHE_PROVIDER_EXPRESSION_TYPE =
    new ParameterizedCachedValueProvider<JSTypeEvaluationResult, JSExpression>() {
      @Override
      public CachedValueProvider.Result<JSTypeEvaluationResult> compute(final JSExpression param) {
        // Computes with a fresh context and an empty stack, and calls doEvaluateTypes directly,
        // since evaluateTypes could send a non-resolve processor back into this cache. The result
        // is dropped after any PSI modification.
        JSTypeEvaluationProcessor typeProcessor = new JSTypeFromResolveResultProcessor(new JSSimpleTypeProcessor());
        PsiFile targetFile = param.getContainingFile();

        JSTypeEvaluator typeEvaluator = JSDialectSpecificHandlersFactory.forElement(param).newTypeEvaluator(new JSEvaluateContext(targetFile), typeProcessor);
        typeEvaluator.doEvaluateTypes(param, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
        JSTypeEvaluationResult type = typeProcessor.getResult();

        return CachedValueProvider.Result.create(type, PsiModificationTracker.MODIFICATION_COUNT);
      }
    };


  private void applyContextAndProcessResolvedElement(@NotNull PsiElement resolve) {
    // With a destructuring property pending, that name is looked up inside the resolved element;
    // if the lookup reports success, handling ends. Otherwise the whole element goes to the
    // processor.
    if ((myContext.peekJSElementToApply() instanceof JSApplyPropertyElement) && myContext.processWithoutTopJSElementToApply(
      (Processor<JSApplyContextElement>)pop -> applyDestructuringPropertyAndProcessResolvedElement(resolve, (JSApplyPropertyElement)pop))) {
      return;
    }
    myTypeProcessor.processResolvedElement(resolve, myContext);
  }

  private boolean applyDestructuringPropertyAndProcessResolvedElement(@NotNull PsiElement resolve, @NotNull JSApplyPropertyElement property) {
    String name = property.getName();

    final JSResolveProcessorBase processor = new JSResolveProcessorBase(name) {
      @Override
      public boolean execute(@NotNull final PsiElement element, @NotNull final ResolveState state) {
        // Accepts elements without a name, and named elements whose name matches. Each is
        // evaluated under the EXPORTED_ELEMENT guard and within its own file's scope. Always
        // returns true so the lookup keeps going.
        if (!(element instanceof JSPsiNamedElementBase) || name.equals(((JSPsiNamedElementBase)element).getName())) {
          JSTypeEvaluator.processWithEvaluationGuard(
            element,
            JSEvaluateContext.JSEvaluationPlace.EXPORTED_ELEMENT,
            e -> JSTypeEvaluator.this.myContext.withLocalScope(e.getContainingFile(), () -> JSTypeEvaluator.this.addTypeFromResolveResult(e, false))
          );
        }
        return true;
      }
    };
    // The lookup is placed at the processed expression, or at the resolved element itself when
    // there is none.
    PsiElement place = myContext.getProcessedExpression();
    if (place == null) place = resolve;
    return QualifiedItemProcessor.processResolvedElement(resolve, myContext, processor, place);
  }
}
