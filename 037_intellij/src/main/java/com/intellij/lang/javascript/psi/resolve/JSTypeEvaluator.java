/*
 * Works out the static type of a JavaScript, TypeScript or ActionScript expression, or of an
 * element a reference resolved to, and hands each found type, namespace or resolved element to a
 * JSTypeProcessor. The static entry points create a fresh JSEvaluateContext and a dialect-specific
 * evaluator. They then either evaluate directly, for ResolveProcessor, or replay a result cached
 * per element. While descending into method expressions, the evaluator pushes "apply" elements
 * onto the context's stack: call, new or instance, static, destructuring property, indexed access
 * and promise unwrap. applyContextAndProcess pops and applies them once a concrete type is
 * reached. A thread-local guard keyed by element and evaluation place cuts cycles between
 * declarations that refer to each other.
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
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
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
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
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

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The dialect handlers factory creates one instance per evaluation. Subclasses override the
 * protected hooks (evaluateDialectSpecificTypes, addTypeFromDialectSpecificElements,
 * addTypeFromClassCandidate, substituteThisType, modifyTypeForEnumType, useVariableType and
 * others) to add dialect rules. Both fields are final, so all mutable state lives in myContext:
 * the apply stack, the processed reference expression, the guessed flag and the current source.
 * Every method that changes that state puts it back before it returns.
 */
@SuppressWarnings("StaticPseudoFunctionalStyleMethod")
public class JSTypeEvaluator {

  /**
   * Marker source element for results that come from explicit declarations
   */
  protected final static PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  /**
   * Holds at most one guard per thread. The outermost processWithEvaluationGuard creates it and
   * sets it back to null when that call finishes, so it is null whenever no guarded evaluation is
   * running on the thread.
   */
  private final static ThreadLocal<JSRecursionGuard> recursionGuardHolder = new ThreadLocal<>();

  /**
   * Read by shouldSkipProcessing. A reference with 19 resolve results is always evaluated. One
   * with 20 or more is skipped unless JSResolveUtil reports the results as TypeScript declaration
   * merging.
   */
  public static final int MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE = 20;

  /**
   * The cached result is stored under this key on the element itself. The key does not include the
   * evaluation place, so every place shares one cached value per element.
   */
  private static final Key<ParameterizedCachedValue<JSTypeEvaluationResult, PsiElement>>
          CACHE_KEY_EXPRESSION_TYPE = Key.create("js.evaluator.expression.type");

  /**
   * Evaluates the element in its own containing file at the DEFAULT place with a fresh processor,
   * starting from an empty apply stack. The value depends on
   * PsiModificationTracker.MODIFICATION_COUNT, so any PSI change invalidates every cached type. It
   * calls the unguarded doEvaluateExpressionOrElementTypes because getElementType already holds
   * the guard for this element when the provider runs.
   */
  private static final ParameterizedCachedValueProvider<JSTypeEvaluationResult, PsiElement> CACHE_PROVIDER_EXPRESSION_TYPE =
          new ParameterizedCachedValueProvider<>() {
            @Override
            public CachedValueProvider.Result<JSTypeEvaluationResult> compute(PsiElement param) {
              JSTypeEvaluationProcessor typeProcessor = new JSTypeFromResolveResultProcessor(new JSSimpleTypeProcessor());
              PsiFile targetFile = param.getContainingFile();

              doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, param, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
              JSTypeEvaluationResult type = typeProcessor.getResult();
              return CachedValueProvider.Result.create(type, PsiModificationTracker.MODIFICATION_COUNT);
            }
  };

  /**
   * Shared by every method of this evaluator and by nested calls on it. Code that changes the
   * processed expression, the guessed flag or the apply stack restores the earlier value
   * afterwards, in finally blocks or by popping back to a saved stack size.
   */
  protected final JSEvaluateContext myContext;
  /**
   * Its runtime class selects the evaluation path. A ResolveProcessor gets direct evaluation of
   * each expression; any other processor goes through the per-element cache in
   * evaluateCachedTypes.
   */
  protected final JSTypeProcessor myTypeProcessor;

  protected JSTypeEvaluator(JSEvaluateContext context, JSTypeProcessor processor) {
    myContext = context;
    myTypeProcessor = processor;
  }

  /**
   * The expression is evaluated against targetFile, which may differ from the expression's own
   * file, at the FORCE_EVALUATE_TYPE place. The processor is built around target. Returns the
   * combined type of all results, or null when no result was produced at all.
   */
  @Nullable
  public static JSType forceEvaluateType(@NotNull final PsiElement target,
                                         @NotNull final JSExpression expr,
                                         @NotNull final PsiFile targetFile) {
    JSTypeEvaluationProcessor typeProcessor = new JSTypeFromResolveResultProcessor(new JSSimpleTypeProcessor(target));
    evaluateTypes(expr, targetFile, typeProcessor, JSEvaluateContext.JSEvaluationPlace.FORCE_EVALUATE_TYPE);
    JSTypeEvaluationResult result = typeProcessor.getResult();
    return result != null ? result.getType() : null;
  }

  /**
   * Uses the expression's own file and the DEFAULT place.
   */
  public static void evaluateTypes(@NotNull JSExpression expr, @NotNull JSTypeProcessor typeProcessor) {
    evaluateTypes(expr, expr.getContainingFile(), typeProcessor, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
  }

  public static void evaluateTypes(@NotNull JSExpression expr, @NotNull PsiFile targetFile, @NotNull JSTypeProcessor typeProcessor) {
    evaluateTypes(expr, targetFile, typeProcessor, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
  }

  /**
   * Only forwards to evaluateExpressionOrElementTypes, which accepts any PsiElement and not just
   * expressions.
   */
  public static void evaluateTypes(@NotNull JSExpression expr,
                                   @NotNull PsiFile targetFile,
                                   @NotNull JSTypeProcessor typeProcessor,
                                   @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    evaluateExpressionOrElementTypes(targetFile, typeProcessor, expr, place);
  }

  /**
   * ResolveProcessors run inside the recursion guard. If this element is already being evaluated
   * at the same place on this thread, the call does nothing and the processor receives no results.
   * Other processors enter without the guard, because their expression path goes through
   * getElementType, which guards itself.
   */
  public static void evaluateExpressionOrElementTypes(@NotNull PsiFile targetFile,
                                                      @NotNull JSTypeProcessor typeProcessor,
                                                      @NotNull PsiElement element,
                                                      @NotNull JSEvaluateContext.JSEvaluationPlace place) {

    if (typeProcessor instanceof ResolveProcessor) {
      processWithEvaluationGuard(element, place, el -> {
        doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, el, place);
      });
    }
    else {
      doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, element, place);
    }
  }

  /**
   * Each call creates a new context, so the apply stack starts empty. Expressions are evaluated
   * directly for ResolveProcessor and through the cache otherwise. Destructuring containers take
   * their own route. Any other element is treated as a resolve result.
   */
  private static void doEvaluateExpressionOrElementTypes(@NotNull PsiFile targetFile,
                                                         @NotNull JSTypeProcessor typeProcessor,
                                                         @NotNull PsiElement element,
                                                         @NotNull JSEvaluateContext.JSEvaluationPlace place) {

    JSEvaluateContext context = new JSEvaluateContext(targetFile);
    JSTypeEvaluator typeEvaluator = JSDialectSpecificHandlersFactory.forElement(targetFile).newTypeEvaluator(context, typeProcessor);

    if (element instanceof JSExpression) {
      if (typeEvaluator.myTypeProcessor instanceof ResolveProcessor) {
        typeEvaluator.doEvaluateTypes((JSExpression)element, place);
      }
      else {
        typeEvaluator.evaluateCachedTypes((JSExpression)element);
      }
    }
    else if (element instanceof JSDestructuringContainer) {
      typeEvaluator.evaluateDestructuringContainer((JSDestructuringContainer)element);
    }
    else {
      typeEvaluator.addTypeFromResolveResult(element);
    }
  }

  @Nullable
  public static JSTypeEvaluationResult getExpressionType(@NotNull JSExpression expression) {
    return getElementType(expression);
  }

  /**
   * Same as the two-argument overload with the DEFAULT place.
   */
  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element) {
    return getElementType(element, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
  }

  /**
   * Returns null in two cases: the element is already being evaluated at this place on the current
   * thread, or evaluation found nothing. The place only feeds the recursion guard. The cached
   * value is always computed at the DEFAULT place.
   */
  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    if (!canProcessWithEvaluationGuard(element, place)) return null;
    Ref<JSTypeEvaluationResult> result = Ref.create();
    processWithEvaluationGuard(element, place, el -> {
      result.set(CachedValuesManager.getManager(element.getProject())
                                    .getParameterizedCachedValue(element, CACHE_KEY_EXPRESSION_TYPE, CACHE_PROVIDER_EXPRESSION_TYPE,
                                                                 false,
                                                                 element));
    });
    return result.get();
  }

  /**
   * Replays one element of a cached result under that element's saved evaluation context, combined
   * with the current one. A type is preferred, then a namespace, then the bare source element. The
   * assert states that an element with neither type nor namespace always has a source.
   */
  private void addTypeEvaluationResultElement(@NotNull JSTypeEvaluationResult.JSTypeEvaluationResultElement element) {
    final JSType type = element.getType();
    final JSNamespace namespace = element.getNamespace();
    final PsiElement source = element.getSource();
    myContext.withCombinedContext(element.getEvaluationContext(), () -> {
      if (type != null) {
        applyContextAndProcess(type, myContext, source, myTypeProcessor);
      }
      else if (namespace != null) {
        applyContextAndProcessNamespace(namespace, myContext, source, myTypeProcessor);
      }
      else {
        assert source != null;
        applyContextAndProcessResolvedElement(source);
      }
    });
  }

  /**
   * Null types are ignored. A require-call type resolves its module relative to its scope file and
   * sends each module through the guarded external-module path. It returns only if at least one
   * module resolved; otherwise it falls through and is processed as an ordinary type. A reference
   * type with a source element becomes a static namespace of the referenced name and returns
   * whether or not the guard allowed it. All other types first trigger every JS module named in
   * JSDoc for the type, and are then processed themselves.
   */
  public void addType(@Nullable JSType type, @Nullable PsiElement source) {
    if (type == null) return;
    if (type instanceof JSRequireCallExpressionType) {
      String referencedModule = ((JSRequireCallExpressionType)type).getReferencedModule();
      final PsiFile scope = ((JSRequireCallExpressionType)type).getScope();
      if (scope != null) {
        Collection<PsiElement> elements = JSFileReferencesUtil.resolveModuleReference(scope, referencedModule);

        if (!elements.isEmpty()) {
          for (PsiElement element : elements) {
            processWithEvaluationGuard(element, JSEvaluateContext.JSEvaluationPlace.EXTERNAL_MODULE_FROM_TYPE, module1 -> {
              addTypeFromExternalModuleReferenceResolveResult(module1);
            });
          }
          return;
        }
      }
    }
    else if (type instanceof JSReferenceType) {
      final PsiElement sourceElement = type.getSource().getSourceElement();

      if(sourceElement != null) {
        final String referencedName = ((JSReferenceType)type).getReferencedName();
        processItem(sourceElement, JSEvaluateContext.JSEvaluationPlace.DEFAULT, e -> {
          addNamespace(JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(referencedName, null), JSContext.STATIC, sourceElement, false, true, true), e);
        });
        return;
      }
    }
    final Collection<PsiFile> referencedJSDocModules = CommonJSUtil.resolveJSDocCommentModules(type);

    for (PsiFile module : referencedJSDocModules) {
      if (module instanceof JSFile) {
        processWithEvaluationGuard((JSFile)module, JSEvaluateContext.JSEvaluationPlace.EXTERNAL_MODULE_FROM_TYPE, m -> {
          addTypeFromExternalModuleReferenceResolveResult(m);
        });
      }
    }

    applyContextAndProcess(type, myContext, source, myTypeProcessor);
  }

  /**
   * Pops the top apply element, narrows the type by it, and recurses with the rest of the stack.
   * It then pushes the same element back, so the caller sees the stack unchanged. Once the stack
   * is empty, the final type goes to the processor. Example: evaluating f() pushes a call element.
   * When f's function type reaches this method, the element is popped, the return type is computed
   * (any if none), and that return type is processed with the stack now empty.
   */
  public static void applyContextAndProcess(@NotNull JSType currentType,
                                            @NotNull JSEvaluateContext context,
                                            @Nullable PsiElement source,
                                            @NotNull JSTypeProcessor processor) {

    if (currentType instanceof JSEvaluableType) {
      currentType = currentType.substitute();
    }

    // Generic type parameters are resolved against the reference currently being processed; the
    // context's processed expression can be null here.
    currentType = JSDialectSpecificHandlersFactory.forElement(context.getProcessedExpression())
      .getGenericTypeEvaluator().evaluateGenerics(currentType, context.getProcessedExpression(), null);

    if (!context.isJSElementsToApplyEmpty()) {
      JSApplyContextElement pop = context.popJSElementToApply();

      if (pop instanceof JSApplyCallElement) {
        JSType returnType = JSTypeUtils.tryGetReturnType(currentType, (JSApplyCallElement)pop);
        // When no return type can be derived, a non-strict any is used for the call's method
        // expression, so the call still yields a result.
        if (returnType == null) returnType = JSAnyType.get(((JSApplyCallElement)pop).getMethodExpression(), false);

        applyContextAndProcess(returnType, context, null, processor);
      }
      else if (pop instanceof JSApplyPropertyElement) {
        // The destructuring property callback may fire more than once, for example once per member
        // of a union, and each resulting type is processed with its own source element.
        JSApplyContextUtil.processDestructuringProperty((JSApplyPropertyElement)pop, currentType,
                (newType, element) -> applyContextAndProcess(newType, context, element, processor));
      }
      else if (pop instanceof JSApplyIndexedAccessElement) {
        JSApplyContextUtil.processDestructuringArray((JSApplyIndexedAccessElement)pop, currentType,
                type -> applyContextAndProcess(type, context, null, processor));
      }
      else if (pop instanceof JSApplyInstanceContextElement) {
        // If a real new expression gives a return type, it counts as handled even when that type
        // is void, and a void result is dropped. Only without such a result is a named type moved
        // into instance context. A named type already in instance context, or any type that is not
        // named, then yields nothing.
        JSNewExpression newExpression = ((JSApplyInstanceContextElement)pop).getNewExpression();
        boolean processed = false;
        if (newExpression != null) {
          JSType returnType = JSTypeUtils.tryGetReturnType(currentType, (JSApplyInstanceContextElement) pop);
          if (returnType != null) {
            processed = true;
            if (!(returnType instanceof JSVoidType)) {
              applyContextAndProcess(returnType, context, source, processor);
            }
          }
        }
        if (!processed && currentType instanceof JSNamedType && ((JSNamedType)currentType).isStaticOrInstance() != JSContext.INSTANCE) {
          currentType = ((JSNamedType)currentType).copyWithJSContext(JSContext.INSTANCE);

          applyContextAndProcess(currentType, context, source, processor);
        }
      }
      else if (pop instanceof JSApplyStaticContextElement) {
        // Only a named type that is not yet static is re-processed in static context; any other
        // type is dropped at this point.
        if (currentType instanceof JSNamedType && ((JSNamedType)currentType).isStaticOrInstance() != JSContext.STATIC) {
          currentType = ((JSNamedType)currentType).copyWithJSContext(JSContext.STATIC);
          applyContextAndProcess(currentType, context, source, processor);
        }
      }
      else if (pop instanceof JSUnwrapPromiseTypeElement) {
        // A type that is not a promise gives null here and is dropped rather than passed on
        // unchanged.
        JSType unwrapped = JSTypeUtils.getPromiseComponentTypeOrNull(currentType);
        if (unwrapped != null) {
          applyContextAndProcess(unwrapped, context, source, processor);
        }
      }

      // Pushing back the popped element keeps the stack balanced, so sibling results processed
      // later by the caller see the same apply elements.
      context.pushJSElementToApply(pop);
    }
    else {
      JSType type;
      // In a guessed context, strict types are made non-strict recursively, so that a guess from
      // an initializer is never reported as a declared type.
      if (context.isTypeGuessed() && currentType.getSource().isStrict()) {
        type = JSTypeUtils.copyWithStrictRecursive(currentType, false);
      } else {
        type = currentType;
      }

      type = JSCompositeTypeImpl.optimizeTypeIfComposite(type, true);

      // Freshness is removed when the current source is a variable, so a variable initialized with
      // an object literal gets an ordinary record type rather than a fresh-literal one.
      if (type instanceof JSFreshObjectLiteralType && context.getSource() instanceof JSVariable) {
        type = ((JSFreshObjectLiteralType)type).removeFreshness();
      }

      processor.process(type, context, source);
    }
  }

  /**
   * Builds a named type with a non-strict source and UNKNOWN context, then goes through the full
   * addType path.
   */
  protected void addType(@NotNull String type, @Nullable PsiElement source) {
    addType(JSNamedType.createType(type, JSTypeSourceFactory.createTypeSource(source, false), JSContext.UNKNOWN), source);
  }

  protected void addNamespace(@NotNull JSNamespace namespace, @Nullable final PsiElement source) {
    applyContextAndProcessNamespace(namespace, myContext, source, myTypeProcessor);
  }

  /**
   * A namespace can absorb instance, static and property apply elements: it changes its context,
   * or extends its qualified name by the property name. Popping stops at the first other element,
   * such as a call. The namespace is reported only if the whole stack was absorbed. Example:
   * namespace a with a property element b on top becomes the static namespace a.b and is
   * processed; if a call element stays below it, nothing is processed. Either way the popped
   * elements are pushed back.
   */
  static void applyContextAndProcessNamespace(@NotNull JSNamespace namespace,
                                              @NotNull JSEvaluateContext context,
                                              @Nullable final PsiElement source,
                                              @NotNull JSTypeProcessor processor) {
    // The immutable empty list is safe here, because an empty stack means the loop never adds to
    // it.
    List<JSApplyContextElement> elementsToApply = context.isJSElementsToApplyEmpty() ? ContainerUtil.emptyList() : new SmartList<>();
    PsiElement elementToResolve = source;
    while (!context.isJSElementsToApplyEmpty()) {
      JSApplyContextElement peek = context.peekJSElementToApply();

      if (peek instanceof JSApplyInstanceContextElement) {
        namespace = JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.INSTANCE);
      }
      else if (peek instanceof JSApplyStaticContextElement) {
        namespace = JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.STATIC);
      }
      else if (peek instanceof JSApplyPropertyElement) {
        String name = ((JSApplyPropertyElement)peek).getName();
        // After a property step the original element no longer describes the result, so no element
        // is passed to the processor and the new namespace has no source.
        elementToResolve = null;
        namespace = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(name, namespace.getQualifiedName()), JSContext.STATIC, null, namespace.isSourceStrict());
      }
      else {
        break;
      }

      elementsToApply.add(context.popJSElementToApply());
    }
    // The reported namespace is rebuilt without a source element and with the explicit flag false,
    // keeping its name, context, strictness and local flag.
    if (context.isJSElementsToApplyEmpty()) {
      namespace = JSNamedTypeFactory.createNamespace(namespace.getQualifiedName(), namespace.getJSContext(), null, namespace.isSourceStrict(), false,
                                              namespace.isLocal());
      processor.processNamespace(namespace, context, elementToResolve);
    }

    // Elements are pushed back in reverse pop order, which restores the original stack exactly.
    for (int i = elementsToApply.size() - 1; i >= 0; i--) {
      context.pushJSElementToApply(elementsToApply.get(i));
    }
  }

  /**
   * With a ResolveProcessor, evaluation runs under the guard through processItem, which marks a
   * QualifiedItemProcessor as undefined when the guard refuses. Any other processor uses the
   * cached path.
   */
  protected void evaluateTypes(JSExpression rawqualifier, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    if (myTypeProcessor instanceof ResolveProcessor) {
      processItem(rawqualifier, place, expression -> {
        doEvaluateTypes(rawqualifier, place);
      });
    }
    else {
      evaluateCachedTypes(rawqualifier);
    }
  }

  /**
   * The main dispatch on expression kind. Each branch either adds types, adds namespaces, or marks
   * the expression as unknown in the processor. A few branches add nothing at all, such as postfix
   * operators other than ++ and --, and binary expressions with a missing operand.
   */
  private void doEvaluateTypes(JSExpression rawqualifier, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    if (rawqualifier != null) {
      // A type given in an inline comment overrides every other rule and is added with no source.
      final JSType typecast = JSDocumentationUtils.findTypeFromInlineComment(rawqualifier);
      if (typecast != null) {
        addType(typecast, null);
        return;
      }
    }

    // A definition expression is replaced by the expression it wraps before the kind dispatch.
    if (rawqualifier instanceof JSDefinitionExpression) {
      rawqualifier = ((JSDefinitionExpression)rawqualifier).getExpression();
    }
    if (rawqualifier instanceof JSReferenceExpression) {
      final JSReferenceExpression referenceExpression = (JSReferenceExpression)rawqualifier;
      // The unqualified undefined keyword gets a strict undefined type and is never resolved.
      if (referenceExpression.getQualifier() == null &&
          rawqualifier.getNode().findChildByType(JSTokenTypes.UNDEFINED_KEYWORD) != null) {
        addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, true)), rawqualifier);
        return;
      }

      // The reference becomes the processed expression for the duration of the call, so that
      // nested resolving, type guards, generic evaluation and isFromCurrentFile see it. The
      // finally block restores the outer reference even if resolving throws.
      final JSReferenceExpression oldQualifier = myContext.getProcessedExpression();
      try {
        myContext.setProcessedExpression(referenceExpression);
        processRefExpr(referenceExpression);
      }
      finally {
        myContext.setProcessedExpression(oldQualifier);
      }
    }
    else if (rawqualifier instanceof JSNewExpression) {
      evaluateNewExpressionTypes((JSNewExpression)rawqualifier, place);
    }
    else if (rawqualifier instanceof JSCallExpression) {
      evaluateCallExpressionTypes((JSCallExpression)rawqualifier, place);
    }
    else if (rawqualifier instanceof JSPrefixExpression) {
      final JSPrefixExpression prefixExpression = (JSPrefixExpression)rawqualifier;
      final IElementType sign = ((JSPrefixExpression)rawqualifier).getOperationSign();
      String evaluatedType = null;
      JSType evaluatedJsType = null;
      // Logical not and delete always give boolean.
      if (JSTokenTypes.EXCL == sign || JSTokenTypes.DELETE_KEYWORD == sign) {
        evaluatedType = "boolean";
      }
      else if (JSTokenTypes.PLUS == sign
               || JSTokenTypes.PLUSPLUS == sign
               || JSTokenTypes.TILDE == sign
               || JSTokenTypes.MINUSMINUS == sign
               || JSTokenTypes.MINUS == sign) {
        // In ActionScript, an arithmetic prefix keeps the operand's type text, for example int for
        // -i. If the operand has no type, the expression becomes unknown. Other dialects always
        // get number.
        if (DialectDetector.isActionScript(rawqualifier)) {
          JSType type = JSResolveUtil.getExpressionJSType(prefixExpression.getExpression());
          if (type != null) evaluatedType = type.getTypeText();
        }
        else {
          evaluatedType = "number";
        }
      }
      else if (JSTokenTypes.TYPEOF_KEYWORD == sign) {
        // Outside ActionScript, typeof gives a union of string literal types, one per entry of
        // JSCommonTypeNames.TYPEOF_VALUES.
        if (!DialectDetector.isActionScript(rawqualifier)) {
          JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true, false);
          evaluatedJsType = new JSCompositeTypeImpl(typeSource,
                                                    ContainerUtil.map(JSCommonTypeNames.TYPEOF_VALUES,
                                                                      v -> new JSStringLiteralTypeImpl(v, false, typeSource)));
        }
        else {
          evaluatedType = "string";
        }
      }
      else if (JSTokenTypes.AWAIT_KEYWORD == sign) {
        // The unwrap marker is on the stack while the operand is evaluated. Because the stack is not empty, the operand is
        // evaluated without the cache, and its promise type is unwrapped when finally processed.
        myContext.processWithJSElementToApply(JSUnwrapPromiseTypeElement.INSTANCE, () -> {
          evaluateCachedTypes(prefixExpression.getExpression());
        });
        return;
      }
      // A ready-made type wins over a type name. A name becomes an instance-context named type
      // with a strict source. Neither one means the prefix was unhandled or the ActionScript
      // operand was untyped, so the expression is unknown.
      if (evaluatedJsType != null) {
        addType(evaluatedJsType, rawqualifier);
      }
      else if (evaluatedType != null) {
        final JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true, false);
        final JSType type = JSNamedType.createType(evaluatedType, source, JSContext.INSTANCE);
        addType(type, rawqualifier);
      }
      else {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
    else if (rawqualifier instanceof JSPostfixExpression) {
      final JSPostfixExpression prefixExpression = (JSPostfixExpression)rawqualifier;
      final IElementType sign = ((JSPostfixExpression)rawqualifier).getOperationSign();
      // Outside ActionScript, ++ and -- give a non-strict number. In ActionScript they keep the
      // operand's type.
      if (JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.MINUSMINUS == sign) {
        if (DialectDetector.isActionScript(rawqualifier)) {
          simpleEvalType(rawqualifier, prefixExpression.getExpression());
        }
        else {
          final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, false);
          addType(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE), rawqualifier);
        }
      }
    }
    else if (rawqualifier instanceof JSBinaryExpression) {
      final JSBinaryExpression binaryExpression = (JSBinaryExpression)rawqualifier;
      final IElementType sign = binaryExpression.getOperationSign();

      final JSExpression rOperand = binaryExpression.getROperand();
      final JSExpression lOperand = binaryExpression.getLOperand();
      if (lOperand == null || rOperand == null) {
        // may ignore the error
      }
      else if (sign == JSTokenTypes.AS_KEYWORD) {
        // The right operand of as names the target type; see resolveAsBinaryOperationExpression.
        resolveAsBinaryOperationExpression(rawqualifier, rOperand);
      }
      else if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(sign) ||
               JSTokenTypes.EQUALITY_OPERATIONS.contains(sign) ||
               sign == JSTokenTypes.IS_KEYWORD) {
        // Comparison, equality and is give a boolean, added with no source element.
        addType(new JSBooleanType(true, JSTypeSourceFactory.createTypeSource(rawqualifier, false), JSTypeContext.INSTANCE), null);
      }
      else if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(sign) ||
               JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) ||
               sign == JSTokenTypes.ANDAND ||
               sign == JSTokenTypes.OR ||
               sign == JSTokenTypes.AND ||
               sign == JSTokenTypes.XOR ||
               sign == JSTokenTypes.OROR) {

        // Because && binds tighter than ||, division gives number in every dialect. Only bitwise
        // operators, minus and the other multiplicative operators depend on not being
        // ActionScript. Example: a - b in JavaScript gives number, while in ActionScript it goes
        // through evaluatePlusType with the operand types, so int - int gives int.
        if (sign == JSTokenTypes.DIV ||
            (
              sign == JSTokenTypes.OR ||
              sign == JSTokenTypes.AND ||
              sign == JSTokenTypes.XOR ||
              sign == JSTokenTypes.MINUS ||
              JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign)
            ) &&
            !DialectDetector.isActionScript(rawqualifier)
          ) {
          final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, false);
          addType(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE), rawqualifier);
        }
        else {
          // Each operand is typed on its own through JSResolveUtil, not through this evaluator's
          // apply stack.
          JSType lProcType = JSTypeUtils.getValuableType(JSResolveUtil.getExpressionJSType(lOperand));
          JSType rProcType = JSTypeUtils.getValuableType(JSResolveUtil.getExpressionJSType(rOperand));

          if (sign == JSTokenTypes.OROR || sign == JSTokenTypes.ANDAND) {
            evaluateAndOrOrType(rawqualifier, sign, lProcType, rProcType);
          }
          else {
            evaluatePlusType(binaryExpression, lProcType, rProcType);
          }
        }
      }
      else if (JSExtendedLanguagesTokenSetProvider.ASSIGNMENT_OPERATIONS.contains(sign)) {
        JSTypeEvaluationResult result = null;

        if (DialectDetector.isActionScript(rawqualifier)) {
          result = getExpressionType(lOperand);
        }
        if (result == null) {
          result = getExpressionType(rOperand);
        }

        if (result != null) {
          for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : result.getResults()) {
            addTypeEvaluationResultElement(element);
          }
        }
        else {
          myTypeProcessor.setUnknownElement(rawqualifier);
        }
      }
      else if (JSTokenTypes.SHIFT_OPERATIONS.contains(sign)) {
        // Shift expressions keep the left operand's type, or become unknown when it has none.
        simpleEvalType(rawqualifier, lOperand);
      }
    }
    else if (rawqualifier instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression(rawqualifier);
    }
    else if (rawqualifier instanceof JSArrayLiteralExpression) {
      final JSExpression[] expressions = ((JSArrayLiteralExpression)rawqualifier).getExpressions();
      JSType type;
      // A non-empty literal gets an array of the common element type. An empty one gets any[] in
      // TypeScript and the named type Array elsewhere.
      if (expressions.length > 0) {
        type = getArrayTypeFromExpressions(rawqualifier, expressions);
      }
      else {
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        if (DialectDetector.isTypeScript(rawqualifier)) {
          type = new JSArrayTypeImpl(JSAnyType.get(rawqualifier, true), typeSource);
        }
        else {
          type = JSNamedType.createType("Array", typeSource, JSContext.INSTANCE);
        }
      }
      addType(type, rawqualifier);
      // ResolveProcessors also receive the literal itself as a candidate, so later steps can look
      // inside its elements.
      if (myTypeProcessor instanceof ResolveProcessor) {
        //noinspection unchecked
        ((ResolveProcessor)myTypeProcessor).execute(rawqualifier, ResolveState.initial());
      }
    }
    else if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      addType(getIndexedPropertyAccessType((JSIndexedPropertyAccessExpression)rawqualifier), rawqualifier);
    }
    else if (rawqualifier instanceof JSObjectLiteralExpression) {
      // Property types of the object literal are evaluated only when the literal is in the file
      // being evaluated.
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)rawqualifier, isFromCurrentFile(rawqualifier));
    }
    else if (rawqualifier instanceof JSParenthesizedExpression) {
      evaluateTypes(((JSParenthesizedExpression)rawqualifier).getInnerExpression(), place);
    }
    else if (rawqualifier instanceof JSThisExpression) {
      processThisQualifierExpression((JSThisExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSSuperExpression) {
      // super is typed from the class that encloses the expression; see
      // processSuperQualifierExpression.
      final JSClass jsClass = JSResolveUtil.getClassOfContext(rawqualifier);
      processSuperQualifierExpression((JSSuperExpression)rawqualifier, jsClass);
    }
    else if (rawqualifier instanceof JSFunctionExpression) {
      processFunction((JSFunctionExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSConditionalExpression) {
      JSConditionalExpression conditionalExpression = (JSConditionalExpression)rawqualifier;
      JSExpression thenPart = conditionalExpression.getThen();
      JSExpression elsePart = conditionalExpression.getElse();
      // A missing branch gives null, and a present branch without a type gives a non-strict any.
      // The best common type is computed only if at least one branch exists. Example: c ? 1 : x
      // with untyped x combines the type of 1 with any.
      JSType thenType = getConditionalPartTypeOrAny(conditionalExpression, thenPart);
      JSType elseType = getConditionalPartTypeOrAny(conditionalExpression, elsePart);
      if (thenType != null || elseType != null) {
        JSType common = TypeScriptTypeRelations.getBestChoiceType(thenType, elseType, conditionalExpression);
        addType(common, conditionalExpression);
      }
    }
    else if (!evaluateDialectSpecificTypes(rawqualifier)) {
      if (rawqualifier != null)
        myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * A string on either side gives string. Two int or uint operands give int. Any other mix of
   * number, int and uint gives number. Anything else is unknown. Examples: int + uint gives int,
   * int + number gives number, string + boolean gives string, boolean + number is unknown. The
   * source is strict only in TypeScript.
   */
  protected void evaluatePlusType(@NotNull JSBinaryExpression binaryExpression, @Nullable JSType lProcType, @Nullable JSType rProcType) {
    JSType evaluatedType = null;
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(binaryExpression, DialectDetector.isTypeScript(binaryExpression));

    if (lProcType instanceof JSStringType || rProcType instanceof JSStringType) {
      evaluatedType = new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
    }
    else if ((lProcType instanceof JSIntType || lProcType instanceof JSUintType) &&
             (rProcType instanceof JSIntType || rProcType instanceof JSUintType)) {
      evaluatedType = new JSIntType(true, typeSource, JSTypeContext.INSTANCE);
    }
    else if ((lProcType instanceof JSNumberType || lProcType instanceof JSIntType || lProcType instanceof JSUintType) &&
             (rProcType instanceof JSNumberType || rProcType instanceof JSIntType || rProcType instanceof JSUintType)) {
      evaluatedType = new JSNumberType(true, typeSource, JSTypeContext.INSTANCE);
    }

    if (evaluatedType != null) addType(evaluatedType, binaryExpression);
    else {
      myTypeProcessor.setUnknownElement(binaryExpression);
    }
  }

  /**
   * Both operand types are reported as alternatives with the whole expression as source. The
   * expression is unknown only when neither side has a type.
   */
  protected void evaluateAndOrOrType(@NotNull JSExpression rawqualifier,
                                     @NotNull IElementType sign,
                                     @Nullable JSType lProcType,
                                     @Nullable JSType rProcType) {
    if (lProcType != null) addType(lProcType, rawqualifier);
    if (rProcType != null) addType(rProcType, rawqualifier);
    if (lProcType == null && rProcType == null) {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * An indexed access takes the component type of its qualifier and can resolve literal indexes;
   * see getComponentTypeFromArrayExpression.
   */
  protected JSType getIndexedPropertyAccessType(@NotNull JSIndexedPropertyAccessExpression rawqualifier) {
    return addComponentTypeFromArrayExpression(rawqualifier, rawqualifier.getQualifier());
  }

  /**
   * Each JS module file that a dynamic import resolves to is added with the import call as source,
   * without the legacy default-export fallback.
   */
  protected void addTypeFromImportCall(@NotNull ES6ImportCall importCall) {
    for (PsiElement module : importCall.resolveReferencedElements()) {
      if (module instanceof JSFile) {
        addTypeFromModuleFile((JSFile)module, importCall, false);
      }
    }
  }

  /**
   * Inside a class, this gets the class type, static in static members and instance otherwise.
   * Outside classes, the function or file scope that binds this decides.
   */
  private void processThisQualifierExpression(@NotNull JSThisExpression rawqualifier) {
    final JSClass jsClass = JSResolveUtil.getClassOfContext(rawqualifier, true);
    if (jsClass != null) {
      final JSContext staticOrInstance = JSResolveUtil.calculateStaticFromContext(rawqualifier) ? JSContext.STATIC : JSContext.INSTANCE;
      processThisQualifierExpression(rawqualifier, jsClass, staticOrInstance);
    }
    else {
      final PsiElement thisScope = JSPsiImplUtils.getExecutionScope(rawqualifier);
      processThisQualifierInExecutionScope(rawqualifier, thisScope);
    }
  }

  /**
   * Nothing is added when the class has no qualified name.
   */
  protected void processThisQualifierExpression(@NotNull JSThisExpression rawqualifier,
                                                @NotNull JSClass jsClass,
                                                @NotNull JSContext staticOrInstance) {
    final String name = jsClass.getQualifiedName();
    if (name != null) {
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
      addType(createTypeForThisExpression(staticOrInstance, name, typeSource, DialectDetector.isTypeScript(rawqualifier)), jsClass);
    }
  }

  /**
   * Base behaviour ignores isTypeScript and builds a plain named type; subclasses can override it.
   */
  @NotNull
  protected JSType createTypeForThisExpression(@NotNull JSContext staticOrInstance,
                                               @NotNull String name,
                                               @NotNull JSTypeSource typeSource,
                                               boolean isTypeScript) {
    return JSNamedType.createType(name, typeSource, staticOrInstance);
  }

  /**
   * The lookup order is: a JSDoc context type on the scope, then JSContextResolver, then the this
   * type of the expected function type when the scope is a function expression passed as an
   * argument. The expression becomes unknown only when the last two give nothing; a JSDoc type
   * never marks it unknown.
   */
  protected void processThisQualifierInExecutionScope(@NotNull JSThisExpression thisQualifier, PsiElement thisScope) {
    final JSType type = JSDocumentationUtils.findContextType(thisScope);
    if (type != null) {
      addType(type, null);
    }
    else {
      JSType thisType = JSContextResolver.resolveContext(thisQualifier);
      if (thisType != null) {
        addType(thisType, thisQualifier);
      }
      else if (thisScope instanceof JSFunctionExpression && thisScope.getParent() instanceof JSArgumentList) {
        // take 'this' type from the expected type of the function expression argument
        JSType funcType = JSDialectSpecificHandlersFactory.findExpectedType((JSFunctionExpression)thisScope,getContextualExpectedTypeKind());
        funcType = JSTypeUtils.getValuableType(funcType);
        if (funcType instanceof JSFunctionTypeImpl) {
          thisType = ((JSFunctionTypeImpl)funcType).getThisType();
          if (thisType != null) {
            addType(thisType, thisQualifier);
          }
        }
      }

      if (thisType == null) {
        myTypeProcessor.setUnknownElement(thisQualifier);
      }
    }
  }

  /**
   * If the right operand resolves to a variable declared with type Class, the result is the
   * untyped *. Otherwise the type is named by the operand text, resolved through imports, and
   * added with no source.
   */
  private void resolveAsBinaryOperationExpression(JSExpression rawqualifier, JSExpression rOperand) {
    boolean isClassCast = false;
    if (rOperand instanceof JSReferenceExpression) {
      final PsiElement resolve = ((JSReferenceExpression)rOperand).resolve();
      if 
        (resolve instanceof JSVariable && "Class".equals(((JSVariable)resolve).getTypeString()))  
      {
        isClassCast = true;
      }
    }
    if (isClassCast) {
      addType("*",rawqualifier);
    }
    else {
      final JSTypeSource source= JSTypeSourceFactory.createTypeSource(rOperand);
      addType(JSTypeUtils.createType(JSImportHandlingUtil.resolveTypeName(rOperand.getText(), rOperand), source), null );
    }
  }

  /**
   * Only the first superclass is used. Without a class or a superclass nothing is added, and the
   * expression is not marked unknown.
   */
  protected void processSuperQualifierExpression(JSSuperExpression rawqualifier, JSClass jsClass) {
    if (jsClass != null) {
      final JSClass[] classes = jsClass.getSuperClasses();
      if (classes.length > 0) {
        final JSClass aClass = classes[0];
        addType(aClass.getQualifiedName(), aClass);
      }
    }
  }

  /**
   * Returns null only when the branch is absent; a present branch with no evaluated type becomes a
   * non-strict any.
   */
  @Nullable
  private JSType getConditionalPartTypeOrAny(JSExpression conditionalExpression, JSExpression part) {
    JSType partType = null;
    if (part != null) {
      partType = getExpressionTypeInContext(part);
      if (partType == null) {
        partType = JSAnyType.get(conditionalExpression, false);
      }
    }
    return partType;
  }

  /**
   * Hook for subclasses; base behaviour ignores this evaluator's context and asks JSResolveUtil.
   */
  @Nullable
  protected JSType getExpressionTypeInContext(@Nullable JSExpression toEvaluate) {
    return JSResolveUtil.getExpressionJSType(toEvaluate);
  }

  /**
   * Each element's type is wrapped in a provider, so it is computed only when
   * JSTypeUtils.getCommonType asks for it.
   */
  @NotNull
  protected JSType getArrayTypeFromExpressions(JSExpression rawQualifier, JSExpression[] expressions) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(rawQualifier);
    List<JSTypeUtils.TypeProvider> providers = Arrays.stream(expressions)
      .map(el -> () -> getExpressionTypeForArrayLiteral(rawQualifier, el, holder))
      .collect(Collectors.toList());

    JSType commonType = JSTypeUtils.getCommonType(providers, rawQualifier, true);
    return new JSArrayTypeImpl(commonType, JSTypeSourceFactory.createTypeSource(rawQualifier, true));
  }

  /**
   * Constant literals are typed directly, and a missing element such as an array hole becomes
   * null. Outside TypeScript, literal types are turned into their non-value form. In TypeScript,
   * elements without a constant type fall back to an object-literal record or a typeof type of the
   * element. The result is then widened. Example: in TypeScript [1, 2] gives number literal types
   * that widenLiteralTypes turns into number.
   */
  @Nullable
  protected JSType getExpressionTypeForArrayLiteral(JSExpression rawqualifier, @Nullable JSExpression expression, final DialectOptionHolder holder) {
    boolean isTypeScript = holder != null && holder.isTypeScript;
    JSType exprType = expression != null ? getTypeFromConstant(expression) : createNullType(rawqualifier);
    if (exprType != null && !isTypeScript) {
      exprType = JSTypeUtils.getNonValueType(exprType);
    }

    if (exprType == null && isTypeScript) {
      if (expression instanceof JSObjectLiteralExpression) {
        exprType = getObjectLiteralType((JSObjectLiteralExpression)expression, true);
      }
      if (exprType == null) {
        exprType = new JSTypeofTypeImpl(expression, JSTypeSourceFactory.createTypeSource(expression, true));
      }
    }
    return widenExpressionTypeByContextualType(expression, isTypeScript, exprType);
  }

  /**
   * Base behaviour ignores expression and isTypeScript. It only widens literal types and expands
   * enum literals.
   */
  @Nullable
  protected JSType widenExpressionTypeByContextualType(JSExpression expression, boolean isTypeScript, JSType exprType) {
    return JSTypeUtils.expandEnumLiteralIfNeeded(JSTypeUtils.widenLiteralTypes(exprType));
  }

  /**
   * Builds a strict instance-context named type null for array holes.
   */
  @NotNull
  protected JSType createNullType(JSExpression rawqualifier) {
    return JSNamedType.createType("null", JSTypeSourceFactory.createTypeSource(rawqualifier, true), JSContext.INSTANCE);
  }

  /**
   * Hook for subclasses; returning false makes doEvaluateTypes mark the expression as unknown.
   */
  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
    return false;
  }

  /**
   * The method expression is evaluated under an instance element for this new expression, so
   * applyContextAndProcess later turns the constructor's type into the created instance.
   */
  protected void evaluateNewExpressionTypes(JSNewExpression newExpression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    final JSExpression methodExpr = newExpression.getMethodExpression();
    myContext.processWithJSElementToApply(new JSApplyInstanceContextElement(newExpression), () -> {
      evaluateTypes(methodExpr, place);
    });
  }

  /**
   * Some method names get special handling before the generic path. create is handled only in
   * plain JavaScript. apply, call, reduce and reduceRight are handled only outside TypeScript.
   * Other names are checked for CommonJS require and goog.require. Whatever remains is evaluated
   * under a call element, or an instance element for new expressions, pushed for the duration.
   */
  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression,
                                             @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    JSExpression methodExpression = callExpression.getMethodExpression();

    if (methodExpression instanceof JSReferenceExpression) {
      final JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      String referencedName = invoked.getReferenceName();
      final DialectOptionHolder dialect = DialectDetector.dialectOfElement(callExpression);
      final boolean isTypeScript = dialect != null && dialect.isTypeScript;

      if ("create".equals(referencedName) && dialect != null && dialect.isJavaScript()) {
        boolean processed = processCreateMethodCall(callExpression, invoked);
        if (processed) return;
      }
      else if (!isTypeScript && ("apply".equals(referencedName) || "call".equals(referencedName))) {
        // When call or apply comes from the core ECMAScript library, the method expression becomes
        // the qualifier, so f.call(x) is typed as a call of f.
        methodExpression = processApplyOrCallMethodCall(methodExpression, invoked);
      }
      else if (!isTypeScript && ("reduce".equals(referencedName) || "reduceRight".equals(referencedName))) {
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

    final JSApplyContextElement elementToApply = callExpression instanceof JSNewExpression
                                                 ? new JSApplyInstanceContextElement((JSNewExpression)callExpression)
                                                 : JSApplyCallElement.fromCall(callExpression);
    JSExpression finalMethodExpression = methodExpression;
    myContext.processWithJSElementToApply(elementToApply, () -> {
      evaluateTypes(finalMethodExpression, place);
    });
  }

  /**
   * In TypeScript the guessed flag is set so module types count as guesses, and the earlier value
   * is restored at the end. Only module references on a literal first argument are followed, and
   * each resolved element adds its containing JS file.
   */
  private void addTypeFromGclRequireCall(@NotNull JSCallExpression callExpression) {
    boolean typeGuessed = myContext.isTypeGuessed();
    if (!typeGuessed && DialectDetector.isTypeScript(callExpression)) {
      myContext.setTypeIsGuessed(true);
    }
    JSExpression[] arguments = callExpression.getArguments();

    if (arguments.length > 0 && arguments[0] instanceof JSLiteralExpression) {
      for (PsiReference reference : arguments[0].getReferences()) {
        if (reference instanceof JSGclModuleReference) {
          ResolveResult[] results = ((JSGclModuleReference)reference).multiResolve(false);

          for (ResolveResult result : results) {
            PsiElement element = result.getElement();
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

  /**
   * Returns true as soon as the call references any module, whether or not types were found, and
   * the caller then stops. The invoked reference becomes the processed expression so that module
   * file handling sees the calling file; the finally block restores the previous one.
   */
  protected boolean processRequireMethodCall(@NotNull JSCallExpression callExpression,
                                             @Nullable JSReferenceExpression invoked,
                                             boolean isTypeScript) {
    Collection<PsiElement> modules = CommonJSUtil.findReferencedModulesIfRequireCall(callExpression);
    if (!modules.isEmpty()) {
      final JSReferenceExpression previousProcessedExpression = myContext.getProcessedExpression();

      try {
        boolean oldIsTypeGuessed = myContext.isTypeGuessed();
        if (isTypeScript) {
          myContext.setTypeIsGuessed(true);
        }
        myContext.setProcessedExpression(invoked);
        for (PsiElement module : modules) {
          addModuleFromRequire(module, callExpression);
        }
        if (isTypeScript) {
          myContext.setTypeIsGuessed(oldIsTypeGuessed);
        }
      }
      finally {
        myContext.setProcessedExpression(previousProcessedExpression);
      }
      return true;
    }
    return false;
  }

  /**
   * For a reduce call on a non-empty array literal, the method expression is replaced by the
   * literal's first element. Example: [a, b].reduce(f) is typed as a call applied to a. Other
   * qualifiers, empty literals and null first elements leave it unchanged.
   */
  private static JSExpression processReduceMethodCall(JSExpression methodExpression, JSReferenceExpression invoked) {
    JSExpression qualifier = invoked.getQualifier();
    if (qualifier instanceof JSArrayLiteralExpression) {
      JSExpression[] expressions = ((JSArrayLiteralExpression)qualifier).getExpressions();
      if (expressions.length > 0) {
        if (expressions[0] != null)
          methodExpression = expressions[0];
      }
    }

    return methodExpression;
  }

  /**
   * The check runs under the guard at the CALL_FUNCTION place keyed on the qualifier. If the guard
   * refuses, or no resolve result lies in the ECMAScript.js2 file or a core ECMAScript library
   * file, the method expression is returned unchanged.
   */
  private JSExpression processApplyOrCallMethodCall(@NotNull JSExpression methodExpression, @NotNull JSReferenceExpression invoked) {
    final JSExpression qualifier = invoked.getQualifier();
    if (qualifier != null) {
      Ref<Boolean> referencesLib = Ref.create(false);
      processItem(qualifier, JSEvaluateContext.JSEvaluationPlace.CALL_FUNCTION, ref -> {
        ResolveResult[] results = invoked.multiResolve(false);
        for (ResolveResult result : results) {
          PsiElement element = result.getElement();
          if (element != null) {
            String fileName = element.getContainingFile().getName();
            if ("ECMAScript.js2".equals(fileName) ||
                JSCorePredefinedLibrariesProvider.isECMAScriptLibraryFileName(fileName)) {
              referencesLib.set(true);
              break;
            }
          }
        }
      });

      if (referencesLib.get()) {
        methodExpression = qualifier;
      }
    }
    return methodExpression;
  }

  /**
   * Returns false when the invoked function has a strict return type, when the guard refuses, or
   * when the first argument is neither a quoted literal nor a reference; the normal call path then
   * applies. Example: X.create("a.B") adds the type a.B, and X.create(Foo) adds Foo's accurate
   * reference name. A null name adds nothing but still counts as processed.
   */
  private boolean processCreateMethodCall(@NotNull JSCallExpression callExpression, @NotNull JSReferenceExpression invoked) {
    Ref<Boolean> processed = Ref.create(false);
    processItem(invoked, JSEvaluateContext.JSEvaluationPlace.REFERENCE_EXPRESSION, ref -> {
      boolean hasExplicitReturnType = false;
      final PsiElement resolve = ref.resolve();
      if (resolve != null) {
        final JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolve, ref);
        if (functionItem != null) {
          final JSType type = functionItem.getReturnType();
          if (JSTypeUtils.isStrictType(type)) {
            hasExplicitReturnType = true;
          }
        }
      }

      final JSExpression[] arguments = callExpression.getArguments();
      final JSExpression firstArgument = arguments.length > 0 ? arguments[0] : null;
      if (!hasExplicitReturnType && (
        (firstArgument instanceof JSLiteralExpression && ((JSLiteralExpression)firstArgument).isQuotedLiteral()) ||
        firstArgument instanceof JSReferenceExpression
      )) {

        String typeString = firstArgument instanceof JSReferenceExpression ? JSQualifiedNameImpl.toString(JSSymbolUtil
                                                                                                            .getAccurateReferenceName(
                                                                                                              (JSReferenceExpression)firstArgument)) : ((JSLiteralExpression)firstArgument)
          .getStringValue();
        if (typeString != null) {
          addType(JSNamedType.createType(typeString, JSTypeSourceFactory.createTypeSource(firstArgument), JSTypeContext.UNKNOWN),
                  firstArgument);
        }
        processed.set(true);
      }
    });
    return Boolean.TRUE.equals(processed.get());
  }

  /**
   * Base behaviour ignores callExpression and adds each module under the EXTERNAL_MODULE guard
   * place.
   */
  protected void addModuleFromRequire(PsiElement element, JSCallExpression callExpression){
    processWithEvaluationGuard(element, JSEvaluateContext.JSEvaluationPlace.EXTERNAL_MODULE, module -> {
      addTypeFromExternalModuleReferenceResolveResult(module);
    });
  }

  /**
   * Dispatches on what a module reference resolved to. A JS file goes through module-file
   * handling. A JSON file becomes a resolved element with property destructuring applied. A
   * stylesheet goes straight to the processor without applying the stack. Anything else is treated
   * as a resolve result.
   */
  protected void addTypeFromExternalModuleReferenceResolveResult(@Nullable PsiElement resolve) {
    if (resolve == null) return;
    if (resolve instanceof JSFile) {
      addTypeFromModuleFile((JSFile)resolve);
    }
    else if (resolve instanceof JsonFile) {
      applyContextAndProcessResolvedElement(resolve);
    }
    else if (resolve instanceof StylesheetFile) {
      myTypeProcessor.processResolvedElement(resolve, myContext);
    }
    else {
      addTypeFromResolveResult(resolve);
    }
  }

  /**
   * The flag named isEs6Module is true when the calling file is a JS file without ES6 syntax. It
   * enables the default-export fallback. Example: a CommonJS file requiring an ES6 module with no
   * CommonJS exports gets the module's default export.
   */
  private void addTypeFromModuleFile(@NotNull JSFile jsFile) {
    final JSReferenceExpression place = myContext.getProcessedExpression();
    final PsiFile placeFile = place != null ? place.getContainingFile() : null;
    final boolean isEs6Module = placeFile instanceof JSFile && !((JSFile)placeFile).hasES6Syntax();
    addTypeFromModuleFile(jsFile, place, isEs6Module);
  }

  /**
   * The file itself is reported first, as a resolved element. Then its CommonJS exported element
   * is added; when there is none, the flag and dialect allow it, and the module has ES6 syntax,
   * the default export is used instead. Last, each component of the file's inner exports alias is
   * added, except a named type whose text equals the exported element's qualified name, which
   * would repeat that element.
   */
  protected void addTypeFromModuleFile(@NotNull JSFile jsFile,
                                       @Nullable PsiElement source,
                                       boolean processDefaultExportForLegacyCompatibility) {
    applyContextAndProcessResolvedElement(jsFile);
    PsiElement exportedElement = JSResolveUtil.getExportedElement(jsFile);
    if (exportedElement == null &&
        source != null &&
        DialectDetector.isJavaScript(source) &&
        jsFile.hasES6Syntax() &&
        processDefaultExportForLegacyCompatibility) {
      // fall back to the default export of the ES6 module

      JSElement defaultExport = ES6PsiUtil.findDefaultExport(jsFile);

      // An export default assignment is resolved to its local declaration; if that fails, nothing
      // is used.
      if (defaultExport instanceof ES6ExportDefaultAssignment) {
        PsiElement resolvedExportAssignment = resolveExportAssignmentLocally((JSExportAssignment)defaultExport);
        if (resolvedExportAssignment != null) {
          exportedElement = resolvedExportAssignment;
        }
      } else if (defaultExport != null) {
        exportedElement = defaultExport;
      }
    }
    if (exportedElement != null) {
      // Evaluated under the EXPORTED_ELEMENT place, with the module file as local scope.
      processWithEvaluationGuard(exportedElement, JSEvaluateContext.JSEvaluationPlace.EXPORTED_ELEMENT, element -> {
        myContext.withLocalScope(jsFile, () -> {
          addTypeFromResolveResult(element);
        });
      });
    }

    final JSType innerAlias = jsFile.getExportsInnerAlias();
    if (innerAlias != null) {
      final PsiElement finalExportedElement = exportedElement;

      JSApplyContextUtil.applyTypeToContext(innerAlias, myContext, (newType, newContext) ->
        JSTypeUtils.processExpandedType(typeComponent -> {
          if (!(typeComponent instanceof JSNamedType) || !(finalExportedElement instanceof JSElementBase) ||
              !typeComponent.getTypeText().equals(((JSElementBase)finalExportedElement).getQualifiedName())) {
            myContext.withLocalScope(jsFile, () -> {
              addType(typeComponent, null);
            });
          }

          return true;
        }, newType));
    }
  }

  /**
   * A reference initializer is resolved inside the file; without a reference, the stub-safe
   * exported element is used. Returns null when neither gives an element.
   */
  @Nullable
  private static PsiElement resolveExportAssignmentLocally(JSExportAssignment defaultExport) {
    String reference = defaultExport.getInitializerReference();
    if (reference != null) {
      PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(reference, defaultExport);
      if (localResolve != null) {
        return localResolve;
      }
    } else { // stubbed case
      JSElement element = defaultExport.getStubSafeElement();
      if (element != null) {
        return element;
      }
    }
    return null;
  }

  /**
   * Reports both module.exports and exports as namespaces. Each goes through
   * applyContextAndProcessNamespace, so pending property or context elements are applied to each.
   */
  private static void addDefaultExportNamespaces(@NotNull PsiElement source,
                                                 @NotNull JSContext jsContext,
                                                 @NotNull JSEvaluateContext context,
                                                 @NotNull JSTypeProcessor processor) {

    final JSNamespace moduleExports = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromComponents("module", "exports"), jsContext, source, true, true, true);
    applyContextAndProcessNamespace(moduleExports, context, source, processor);
    final JSNamespace exports = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create("exports", null), jsContext, source, true, true, true);
    applyContextAndProcessNamespace(exports, context, source, processor);
  }

  /**
   * Returns whether a type was added. A getter gives its return type and a setter its parameter
   * type. Outside a call, the function's own type is reported. Inside a call or new, the return
   * type or the constructed instance type is reported. In that case the top apply element is taken
   * off the stack while the body runs, so the rest of the stack applies to the result.
   */
  protected boolean processFunction(@NotNull JSFunction function) {
    JSApplyContextElement elementToApply = myContext.peekJSElementToApply();
    // An instance element counts as a call only if it carries a real new expression.
    final boolean inCall =
      elementToApply instanceof JSApplyCallElement ||
      elementToApply instanceof JSApplyInstanceContextElement && ((JSApplyInstanceContextElement)elementToApply).getNewExpression() != null;
    final boolean hasSomeType;

    if (function.isGetProperty()) {
      JSType returnType = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(),
                                                                getContextualExpectedTypeKind());
      if (returnType != null) {
        addType(returnType, null);
      }
      hasSomeType = returnType != null;
    }
    else if (function.isSetProperty()) {
      JSType parameterType = JSResolveUtil.getTypeFromSetAccessor(function);
      if (parameterType != null) {
        addType(parameterType, null);
      }
      hasSomeType = parameterType != null;
    }
    else if (!inCall) {
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(function, false);
      // A function in a TypeScript source gets a function type built from its signature.
      if (source.getLanguage() == JSTypeSource.SourceLanguage.TS) {
        addType(TypeScriptTypeParser.buildFunctionType(function), function);
      }
      else {
        JSExpression returned;
        // In JavaScript, a function in the current file with a single returned expression gets a
        // function type. It is made of the parameter decorators and that expression's type, with
        // the source marked as declared.
        if (isFromCurrentFile(function) && (returned = JSPsiImplUtils.getReturnedExpressionIfSingle(function)) != null) {
          List<JSParameterTypeDecorator> parameterTypes = new SmartList();
          for (JSParameterListElement parameter : function.getParameters()) {
            parameterTypes.add(parameter.getTypeDecorator());
          }

          JSTypeSource explicitlyDeclaredSource = JSTypeSourceFactory.createTypeSource(function, true);
          JSFunctionTypeImpl type = new JSFunctionTypeImpl(explicitlyDeclaredSource, parameterTypes,
                                                           JSResolveUtil.getExpressionJSType(returned));
          addType(type, function);
        } else {
          JSType functionType;

          // Otherwise, a named JavaScript function is typed as its static qualified name, and
          // other functions as an instance of Function.
          if (source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
            String name = function.getQualifiedName();
            functionType = name != null ? JSNamedTypeFactory.createType(name, source, JSContext.STATIC) : JSNamedTypeFactory.createType("Function", source, JSContext.INSTANCE);
          }
          else {
            functionType = JSNamedTypeFactory.createType("Function", source, JSContext.INSTANCE);
          }

          addType(functionType, function);

          // When the top is an instance element without a new expression, the static Object type
          // is added as well.
          if (myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
            addType(JSNamedTypeFactory.createType("Object", source, JSContext.STATIC), function);
          }
        }
      }
      hasSomeType = true;
    }
    else {
      // The lambda receives the call or instance element popped from the stack, and returns
      // whether it added anything.
      hasSomeType = myContext.processWithoutTopJSElementToApply(candidate -> {
        JSApplyContextElement pop = (JSApplyContextElement)candidate;

        boolean hasSomeTypeInner = false;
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

        // For new: a class constructor gives the class instance type. An anonymous
        // default-exported function expression gives a type named "default". Any other function
        // gives its qualified or simple name in instance context.
        if (isNewCall) {
          JSClass parentClass;
          if (function.isConstructor() && (parentClass = JSUtils.getMemberContainingClass(function)) != null) {
            String qName = parentClass.getQualifiedName();
            if (qName != null) {
              JSType type = JSNamedTypeFactory.createType(qName, JSTypeSourceFactory.createTypeSource(parentClass, false), JSContext.INSTANCE);
              addType(type, parentClass);
              hasSomeTypeInner = true;
            }
          }
          else if (function instanceof JSFunctionExpression && function.getName() == null && function.getParent() instanceof
                                                                                                            ES6ExportDefaultAssignment) {
            // anonymous default-exported function: use the default export reference
            jsType = JSNamedTypeFactory.createExplicitlyDeclaredType("\"default\"", function);
          }
          else {
            String name = getElementQName(function);
            if (name != null) {
              JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(function, true);
              jsType = JSNamedTypeFactory.createType(name, typeSource, JSTypeContext.INSTANCE);
            }
          }
        }
        else {
          jsType = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(), getContextualExpectedTypeKind());

          // In non-TypeScript code without a restrictive return type, object literals returned by
          // the function are reported as records. When any exist, they replace the return type.
          if (!JSTypeUtils.isRestrictiveType(jsType) && !DialectDetector.isTypeScript(function)) {
            Collection<JSObjectLiteralExpression> objectLiterals = JSStubBasedPsiTreeUtil.findReturnedExpressions(function, JSObjectLiteralExpression.class);
            for (JSObjectLiteralExpression objectLiteral : objectLiterals) {
              addTypeFromObjectLiteralExpression(objectLiteral, false);
            }
            if (!objectLiterals.isEmpty()) {
              jsType = null;
              hasSomeTypeInner = true;
            }
          }
        }

        if (jsType != null) {
          // Generics are evaluated against the call site's method expression, with the called
          // function as the declaration.
          jsType = JSDialectSpecificHandlersFactory.forElement(methodExpression).getGenericTypeEvaluator()
            .evaluateGenerics(jsType, methodExpression, function);
          addType(jsType, null);
          hasSomeTypeInner = true;
        }

        return hasSomeTypeInner;
      });
    }

    return hasSomeType;
  }

  /**
   * Special references are handled first: prototype (not TypeScript), constructor (JavaScript) and
   * explicit export references (JavaScript). Then every resolve result is added, locally evaluated
   * namespaces and library-specific extras are tried, and an unresolved reference finally gets
   * either a type built from its text or the unknown mark.
   */
  private void processRefExpr(@NotNull JSReferenceExpression expression) {

    final String referenceName = expression.getReferenceName();

    // Example: in Foo.prototype.bar, the qualifier Foo.prototype is evaluated as Foo under an
    // instance element, so bar is looked up on instances.
    if ("prototype".equals(referenceName) && !DialectDetector.isTypeScript(expression)) {
      final JSExpression exprQualifier = expression.getQualifier();

      if (exprQualifier instanceof JSReferenceExpression) {
        myContext.processWithJSElementToApply(JSApplyInstanceContextElement.INSTANCE, () -> {
          processRefExpr((JSReferenceExpression)exprQualifier);
        });
        return;
      }
    }
    // x.constructor evaluates x in static context, giving x's class rather than an instance.
    if ("constructor".equals(referenceName) && DialectDetector.isJavaScript(expression)) {
      final JSExpression qualifier = expression.getQualifier();
      if (qualifier != null) {
        myContext.processWithJSElementToApply(JSApplyStaticContextElement.INSTANCE, () -> evaluateTypes(qualifier, JSEvaluateContext.JSEvaluationPlace.DEFAULT));
        return;
      }
    }
    if (JSSymbolUtil.isExplicitExportReference(expression) && DialectDetector.isJavaScript(expression)) {
      addDefaultExportNamespaces(expression, JSContext.STATIC, myContext, myTypeProcessor);
      return;
    }

    final ResolveResult[] resolveResults = getResolveResultsFromQualifier(expression);
    boolean hasSomeType = false;

    // References with 20 or more unrelated resolve results are not evaluated at all.
    if (resolveResults.length > 0 && !shouldSkipProcessing(resolveResults)) {
      final boolean wasGuessed = myContext.isTypeGuessed();
      final JSReferenceExpression previousProcessedExpression = myContext.getProcessedExpression();

      try {
        // Results become guesses when the context already guesses or the resolve is not strict.
        // Both this flag and the processed expression are restored in finally.
        myContext.setTypeIsGuessed(wasGuessed || !JSResolveUtil.isResolveStrict(expression, resolveResults));
        myContext.setProcessedExpression(expression);

        for (ResolveResult r : resolveResults) {
          final PsiElement element = r.getElement();

          if (element != null) {
            hasSomeType |= addTypeFromResolveResult(element);
          }
        }
      }
      finally {
        myContext.setTypeIsGuessed(wasGuessed);
        myContext.setProcessedExpression(previousProcessedExpression);
      }
    }

    final boolean unqualified = expression.getQualifier() == null;
    // Only unqualified names get a local namespace. It is made non-strict, and when its source is
    // a reference, the library extras run on that reference.
    if (unqualified) {
      JSNamespace ns = evaluateNamespaceLocally(expression);
      if (ns != null) {
        // locally evaluated namespaces are not strict
        ns = (JSNamespace)ns.copyWithStrict(false);
        addNamespace(ns, expression);

        PsiElement exprForClassExtending = ns.getSource().getSourceElement();
        if (exprForClassExtending instanceof JSReferenceExpression) {
          final JSReferenceExpression expr = (JSReferenceExpression)exprForClassExtending;
          addAdditionalTypes(expr, expr);
        }
      }
    }

    if (!DialectDetector.isActionScript(expression)) {

      // The reference that starts the call chain is used, or the reference behind its local
      // namespace, so extras such as $ are found on chained calls.
      JSReferenceExpression localQualifier = JSUtils.findRefExprThatStartCallChaining(expression);

      JSNamespace ns = JSSymbolUtil.evaluateNamespaceLocally(localQualifier);
      if (ns != null && ns.getSource().getSourceElement() instanceof JSReferenceExpression) {
        localQualifier = (JSReferenceExpression)ns.getSource().getSourceElement();
      }

      hasSomeType |= addAdditionalTypes(localQualifier, expression);
    }

    // With no type from any step, a reference under an instance element gets a type built from its
    // own text, so an unresolved name in new Foo() still yields a type named after Foo. Otherwise
    // the reference is unknown.
    if (!hasSomeType) {
      final JSType typeFromReferenceExpression = JSSymbolUtil.createTypeFromReferenceExpression(expression, JSTypeContext.STATIC);
      if (
        myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement &&
        typeFromReferenceExpression != null
      ) {
        addType(typeFromReferenceExpression, expression);
      }
      else {
        myTypeProcessor.setUnknownElement(expression);
      }
    }
  }

  /**
   * Hook for subclasses; base behaviour is a multiResolve without incomplete code.
   */
  @NotNull
  protected ResolveResult[] getResolveResultsFromQualifier(@NotNull final JSReferenceExpression qualifier) {
    ResolveResult[] results = qualifier.multiResolve(false);
    return results;
  }

  @Nullable
  protected JSNamespace evaluateNamespaceLocally(@NotNull final JSReferenceExpression expression) {
    // TypeScript references never get a locally evaluated namespace.
    return DialectDetector.isTypeScript(expression) ? null : JSSymbolUtil.evaluateNamespaceLocally(expression);
  }

  /**
   * Fewer than MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE results are always processed; larger sets only
   * when they are TypeScript declaration merging.
   */
  private static boolean shouldSkipProcessing(@NotNull final ResolveResult[] resolveResults) {
    if (resolveResults.length < MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE) {
      return false;
    }
    return !JSResolveUtil.isTypeScriptDeclarationMerging(resolveResults);
  }

  /**
   * The resolve result is recorded as the context source before anything else, because type guards
   * read it. Proxy elements are replaced by their backing element. Both framework-handler
   * overloads are called with the non-short-circuit |, so both run; if either claims the element,
   * evaluation stops. Field variables have their own path.
   */
  protected boolean addTypeFromResolveResult(@NotNull final PsiElement resolveResult) {
    myContext.setSource(resolveResult);
    PsiElement resolveResultCopy = resolveResult;
    if (resolveResult instanceof TypeScriptProxyImplicitElementWithBackingItem) {
      resolveResultCopy = ((TypeScriptProxyImplicitElementWithBackingItem)resolveResult).getBackingElement();
    }

    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.EP_NAME.getExtensions()) {
      if (handler.addTypeFromResolveResult(this, resolveResultCopy) |
          handler.addTypeFromResolveResult(this, resolveResultCopy, false)) {
        return true;
      }
    }

    if (resolveResultCopy instanceof JSFieldVariable) {
      addTypeFromVariableResolveResult((JSFieldVariable)resolveResultCopy);
      return true;
    }

    return addTypeFromElementResolveResult(resolveResultCopy);
  }

  /**
   * When the resolved element is named and a reference is being processed, the type is narrowed by
   * any type guard at that reference, and the narrowed type is added. Returns true only when the
   * guard produced a different, strict type. Example: a guard that returns the input type
   * unchanged gives false; a null input narrowed to a strict type gives true.
   */
  private boolean addTypeWithGuard(@Nullable PsiElement resolvedElement, @Nullable JSType preprocessedType, @Nullable PsiElement source) {
    JSType toAdd = preprocessedType;
    if (resolvedElement instanceof JSPsiNamedElementBase) {
      JSReferenceExpression expression = myContext.getProcessedExpression();
      if (expression != null) {
        toAdd = getTypeFromTypeGuard((JSPsiNamedElementBase)resolvedElement, expression, preprocessedType);
      }
    }
    addType(toAdd, source);
    return toAdd != null && preprocessedType != toAdd && toAdd.isSourceStrict();
  }

  /**
   * The guessed flag and the apply stack size are saved here and restored at the end. Apply
   * elements left on the stack by destructuring lookup are popped until the stack is back to its
   * saved size.
   */
  protected void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable) {
    JSReferenceExpression expression = myContext.getProcessedExpression();
    boolean wasGuessed = myContext.isTypeGuessed();
    int jsElementsToApplySize = myContext.getJSElementsToApply().size();

    JSType variableType = jsVariable.getType();
    // A destructuring type is dropped here. The destructuring parent supplies the type instead,
    // and no namespace is added for such variables.
    boolean isDestructuringType = variableType instanceof JSDestructuringTypeImpl;
    if (isDestructuringType) {
      variableType = null;
    }

    // An untyped parameter in the current file first tries an AMD module reference, which ends the
    // method when it succeeds, then the contextual parameter type.
    if (variableType == null &&
        (jsVariable instanceof JSParameter)) {
      if (isFromCurrentFile(jsVariable)) {
        if (addTypeFromAmdModuleReference((JSParameter)jsVariable)) return;

        variableType = JSContextTypeEvaluator.getParameterType((JSParameter)jsVariable, myContext, getContextualExpectedTypeKind());
      }
    }

    // A rest parameter is wrapped in an array, so an element type T becomes T[]. The source is the
    // element type's source, or the declaration's explicitness when there is no element type.
    if ((jsVariable instanceof JSParameter) && ((JSParameter)jsVariable).isRest()) {
      final JSTypeSource typeSource = variableType != null ? variableType.getSource() :
        JSTypeSourceFactory.createTypeSource(jsVariable, ((JSParameter)jsVariable).getTypeDecorator().isExplicitlyDeclared());
      variableType = new JSArrayTypeImpl(variableType, typeSource);
    }

    variableType = substituteThisType(variableType, jsVariable);
    if (variableType instanceof JSResolvableType) {
      final JSResolvedTypeInfo resolvedType = ((JSResolvableType)variableType).resolveType();
      if (resolvedType != null && resolvedType.isEnum()) {
        variableType = modifyTypeForEnumType((JSResolvableType)variableType, jsVariable);
      }
    }

    // useVariableType decides whether the computed type counts as explicit; base behaviour only
    // checks for null.
    boolean haveExplicitType = useVariableType(variableType);
    if (haveExplicitType) {
      addTypeWithGuard(jsVariable, variableType, EXPLICIT_TYPE_MARKER_ELEMENT);
    }

    if (!haveExplicitType) {
      // A function expression initializer is evaluated as a function, which respects a pending
      // call or new.
      JSFunctionExpression functionExpression = jsVariable instanceof JSVariable ? ((JSVariable)jsVariable).tryGetFunctionExpressionInitializer() : null;

      if (functionExpression != null) {
        processFunction(functionExpression);
      }
      else if (isFromCurrentFile(jsVariable)) {
        boolean isTypeScript = DialectDetector.isTypeScript(jsVariable);
        int sizeBefore = myContext.getJSElementsToApply().size();
        // In TypeScript, owners that are destructuring patterns are skipped, and owners with a
        // type annotation are accepted. Otherwise an owner needs an initializer.
        Condition<JSInitializerOwner> condition = owner -> {
          if (isTypeScript) {
            if (JSDestructuringUtil.isDestructuring(owner.getParent())) return false;
            if (owner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)owner).getTypeElement() != null) return true;
          }
          return owner.getInitializer() != null;
        };

        JSInitializerOwner initializerOwner = JSDestructuringUtil.findDestructuringParent(jsVariable, myContext, condition);
        JSExpression initializer = initializerOwner != null ? initializerOwner.getInitializer() : null;

        // A TypeScript annotation on the owner is used directly. It is a guess unless the variable
        // had a destructuring type, in which case the annotation is taken as declared.
        if (isTypeScript && initializerOwner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)initializerOwner).getTypeElement() != null) {
          myContext.setTypeIsGuessed(!isDestructuringType);
          addTypeWithGuard(jsVariable, ((JSTypeDeclarationOwner)initializerOwner).getType(), initializerOwner);
        }
        else if (initializer != null) {
          // In JavaScript with a current reference, a type guard is tried first, and the
          // initializer is evaluated only if the guard produced no new strict type.
          if (!isTypeScript && expression != null) {
            if (!addTypeWithGuard(jsVariable, null, EXPLICIT_TYPE_MARKER_ELEMENT)) {
              addTypeFromInitializer(initializer);
            }
          }
          else {
            addTypeFromInitializer(initializer);
          }
        }
        else if (variableType == null &&
                 (jsVariable instanceof JSVariable) &&
                 JSPsiImplUtils.isForStatementDeclaration((JSVariable)jsVariable)) {
          PsiElement forOf = JSResolveUtil.findParent(jsVariable);
          variableType = addLoopVariable(expression, jsVariable, (JSForInStatement)forOf);
        }
        else if (expression != null) {
          boolean hasSomeInfoAboutVar = false;

          if (expression.getQualifier() == null && !DialectDetector.isTypeScript(expression)) {
            hasSomeInfoAboutVar = findDef(expression, new SinkResolveProcessor<>(expression.getText(), true, new ResolveResultSink(null, expression.getText())));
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

        // Pops apply elements added during the lookup in this branch.
        while(myContext.getJSElementsToApply().size() > sizeBefore) {
          myContext.popJSElementToApply();
        }
      }
    }

    // The variable's own namespace is added unless it had a destructuring type, or an explicit
    // type that is strict.
    if (!isDestructuringType && (!haveExplicitType || !JSTypeUtils.isStrictType(variableType))) {
      addNamespaceFromQualifiedNamedElement(jsVariable);
    }
    myContext.setTypeIsGuessed(wasGuessed);

    while(myContext.getJSElementsToApply().size() > jsElementsToApplySize) {
      myContext.popJSElementToApply();
    }
  }

  /**
   * Hook for subclasses; base behaviour keeps the enum type unchanged.
   */
  protected JSType modifyTypeForEnumType(@NotNull JSResolvableType type, @NotNull JSFieldVariable jsVariable) {
    return type;
  }

  /**
   * Returns preprocessedType unchanged when there is no reference, no guard applies at it, or the
   * element has no name. Otherwise the guard checker narrows the type at the reference.
   */
  @Nullable
  public static JSType getTypeFromTypeGuard(@NotNull JSPsiNamedElementBase namedElement,
                                            @Nullable JSReferenceExpression expression,
                                            @Nullable JSType preprocessedType,
                                            @Nullable PsiElement resolvedElement) {
    if (expression != null && JSTypeGuardChecker.isAvailable(expression, preprocessedType, namedElement)) {
      String name = namedElement.getName();
      if (!StringUtil.isEmpty(name)) {
        return JSTypeGuardChecker.createGuard(expression, preprocessedType, resolvedElement).getNarrowedType();
      }
    }
    return preprocessedType;
  }

  @Nullable
  private JSType getTypeFromTypeGuard(@NotNull JSPsiNamedElementBase element, @Nullable JSReferenceExpression expression, @Nullable JSType preprocessedType) {
    return getTypeFromTypeGuard(element, expression, preprocessedType, myContext.getSource());
  }

  /**
   * A null initializer outside any call gives a non-strict any. A JavaScript initializer that is
   * an empty object literal adds nothing. Other initializers are evaluated as guesses, except
   * inside destructuring, where the guessed flag keeps its current value.
   */
  private void addTypeFromInitializer(JSExpression initializer) {
    boolean inCall =  !myContext.isJSElementsToApplyEmpty();

    if (!inCall && JSSymbolUtil.isNullLiteral(initializer)) {
      addType(JSAnyType.get(initializer, false), initializer);
    }
    else if (!DialectDetector.isJavaScript(initializer) || !(initializer instanceof JSObjectLiteralExpression) ||
             !((JSObjectLiteralExpression)initializer).isEmpty()) {
      boolean wasGuessed = myContext.isTypeGuessed();
      if (!wasGuessed && !isWithinDestructuring()) {
        myContext.setTypeIsGuessed(true);
      }
      evaluateCachedTypes(initializer);
      myContext.setTypeIsGuessed(wasGuessed);
    }
  }

  /**
   * True while the top apply element is an array-index or property destructuring step.
   */
  private boolean isWithinDestructuring() {
    JSApplyContextElement element = myContext.peekJSElementToApply();
    return element instanceof JSApplyIndexedAccessElement || element instanceof JSApplyPropertyElement;
  }

  /**
   * Finds the nearest owner that has an initializer, a type annotation or is a parameter. The
   * annotation, the initializer and, for parameters, the dynamic import module or the expected
   * parameter type are all added; there is no precedence between them.
   */
  private void evaluateDestructuringContainer(@NotNull JSDestructuringContainer destructuringContainer) {
    JSInitializerOwner owner = JSDestructuringUtil.findDestructuringParent(destructuringContainer, myContext, candidate -> {
      JSInitializerOwner e = (JSInitializerOwner)candidate;
      return e.getInitializer() != null || e instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)e).getTypeElement() != null || e instanceof JSParameterListElement;
    });

    if (owner == null) return;
    if (owner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)owner).getTypeElement() != null) {
      addType(((JSTypeDeclarationOwner)owner).getType(), owner);
    }
    if (owner.getInitializer() != null) {
      addTypeFromInitializer(owner.getInitializer());
    }

    if (owner instanceof JSParameterListElement) {
      ES6ImportCall importCall = ES6PsiUtil.getImportCallIfContinuationParameter((JSParameterListElement)owner);
      if (importCall != null) {
        addTypeFromImportCall(importCall);
      }
      else {
        addType(JSContextTypeEvaluator.getParameterType((JSParameterListElement)owner, myContext, JSExpectedTypeKind.EXPECTED), owner);
      }
    }
  }

  /**
   * Hook for subclasses; base behaviour returns the type unchanged.
   */
  protected JSType substituteThisType(JSType type, final JSFieldVariable jsVariable) {
    return type;
  }

  /**
   * Returns true if any referenced module contributed. JS files are added as modules. AMD module
   * names become static named types, and their parent is asserted to be the literal holding the
   * name.
   */
  protected boolean addTypeFromAmdModuleReference(@NotNull JSParameter parameter) {
    boolean result = false;
    final JSLiteralExpression amdModuleReference = JSSymbolUtil.getParameterInitializationIfRequireArgument(parameter);
    if (amdModuleReference != null) {
      PsiReference[] references = amdModuleReference.getReferences();
      Collection<PsiElement> modules = JSFileReferencesUtil.getMostPriorityModules(parameter, references);
      
      for (PsiElement resolve : modules) {
        if (resolve instanceof JSFile) {
          addTypeFromModuleFile((JSFile)resolve);
          result = true;
        }
        else if (resolve instanceof JSImplicitElement && JSAmdPsiUtil.isAmdModuleName((JSImplicitElement)resolve)) {
          // Add local fake reference type for accessing from inside amd modules.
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

  protected boolean useVariableType(JSType type) {
    return type != null;
  }

  /**
   * Compares original files, so an element and a copy of its file count as the same. The processed
   * expression's file is used, or the target file when no expression is set. Returns false when
   * neither is available.
   */
  public boolean isFromCurrentFile(@NotNull PsiElement element) {
    PsiElement context = myContext.getProcessedExpression();
    if (context == null) context = myContext.targetFile;

    return context != null &&
           context.getContainingFile().getOriginalFile().isEquivalentTo(
             element.getContainingFile().getOriginalFile());
  }

  /**
   * Cached results are computed with an empty stack, so they are used only when the stack is
   * empty. Otherwise the expression is evaluated directly under the guard at the DEFAULT place.
   */
  private void evaluateCachedTypes(@NotNull JSExpression expression) {
    if (!myContext.isJSElementsToApplyEmpty()) {
      processItem(expression, JSEvaluateContext.JSEvaluationPlace.DEFAULT,
                 e -> doEvaluateTypes(e, JSEvaluateContext.JSEvaluationPlace.DEFAULT));
    }
    else {
      JSTypeEvaluationResult result = getExpressionType(expression);
      if (result != null) {
        List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
        for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
          addTypeEvaluationResultElement(element);
        }
      }
    }
  }

  /**
   * Must only be called with an instance element on top, as the assert checks. Base behaviour
   * hands the class to addTypeFromClassCandidate and reports success.
   */
  protected boolean processInstanceContextForClass(@NotNull JSClass jsClass) {
    JSApplyContextElement peek = myContext.peekJSElementToApply();
    assert peek instanceof JSApplyInstanceContextElement;

    addTypeFromClassCandidate(jsClass);
    return true;
  }

  /**
   * Branch order matters. Merged TypeScript elements come before other implicit elements, a class
   * under an instance element before a plain class, and the dialect hook before functions and
   * named elements, so subclasses can take functions first. Object literals and the named-element
   * fallback add types but still return false.
   */
  protected boolean addTypeFromElementResolveResult(@Nullable PsiElement resolveResult) {
    boolean hasSomeType = false;
    if (resolveResult instanceof TypeScriptMergedTypeImplicitElement) {
      addTypeFromMergedElementResolveResult((TypeScriptMergedTypeImplicitElement)resolveResult);
      hasSomeType = true;
    } else if (resolveResult instanceof JSImplicitElement) {
      final JSImplicitElement implicitElement = (JSImplicitElement)resolveResult;
      addTypeFromImplicitElementResolveResult(implicitElement);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSProperty) {
      hasSomeType = addTypeFromProperty((JSProperty)resolveResult);
    }
    else if (resolveResult instanceof JSClass && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
      hasSomeType = processInstanceContextForClass((JSClass)resolveResult);
    }
    else if (resolveResult instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor() && (resolveResult.getParent() instanceof JSClass)) {
      addTypeFromClassCandidate((JSClass)resolveResult.getParent());
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)resolveResult, false);
    }
    else if (resolveResult instanceof JSDefinitionExpression) {
      JSType parameterType = null;
      PsiElement resolveResultParent;
      // Only the definition that is the loop variable of a for-in statement takes the loop type;
      // other definitions, or loops without a type, use the definition's own type.
      if ((resolveResultParent = resolveResult.getParent()) instanceof JSForInStatement && resolveResult == ((JSForInStatement)resolveResultParent).getVariableExpression()) {
        parameterType = addLoopVariable(myContext.getProcessedExpression(), resolveResult, (JSForInStatement)resolveResultParent);
      }

      if (parameterType == null) {
        addTypeFromDefExpr((JSDefinitionExpression)resolveResult);
      }
      hasSomeType = true;
    }
    else if (addTypeFromDialectSpecificElements(resolveResult)) {
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSFunction) {
      if (processFunction((JSFunction)resolveResult)) hasSomeType = true;
    }
    else if (resolveResult instanceof JSNamedElement) {
      final String name = getElementQName((JSNamedElement)resolveResult);
      if (name != null) {
        final JSType jsType = JSNamedType.createType(name, JSTypeSourceFactory.createTypeSource(resolveResult), JSContext.STATIC);
        addType(jsType, resolveResult);
      }
    }
    else if (resolveResult instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression((JSExpression)resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JsonElement) {
      applyContextAndProcessResolvedElement(resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSFile) {
      addTypeFromModuleFile((JSFile)resolveResult);
      hasSomeType = true;
    }
    return hasSomeType;
  }

  /**
   * Local implicit elements are narrowed by type guards, with their parent as source. Other
   * implicit elements add their type string, if any. A static named type is added only when no
   * type string was added and the element's kind provides a namespace; in every other case a
   * namespace of the element is added. So an element with a type string also gets its namespace.
   */
  private void addTypeFromImplicitElementResolveResult(@NotNull JSImplicitElement resolveResult) {
    boolean typeAdded = false;

    if (resolveResult instanceof JSLocalImplicitElementImpl) {
      final PsiElement owner = resolveResult.getParent();
      final JSType jsType = ((JSLocalImplicitElementImpl)resolveResult).getJSType();
      addTypeWithGuard(resolveResult, jsType, owner);
      return;
    }

    final String typeString = resolveResult.getTypeString();
    if (typeString != null) {
      final JSType type = JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(resolveResult, true));
      addType(type, resolveResult);
      typeAdded = true;
    }

    if (!typeAdded && resolveResult.getType().providesNamespace()) {
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolveResult, resolveResult.isNamespaceExplicitlyDeclared());
      final JSType jsType = JSNamedType.createType(resolveResult.getQualifiedName(), typeSource, JSContext.STATIC);
      addType(jsType, resolveResult);
    }
    else {
      final JSNamespace namespace = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedNamedElement(resolveResult), JSContext.STATIC, resolveResult, resolveResult.isNamespaceExplicitlyDeclared());
      addNamespace(namespace, resolveResult);
    }
  }

  /**
   * Generics are evaluated only for a call or new of an explicit function element. The source
   * reported is the explicit element's parent, or null when there is no explicit element.
   */
  private void addTypeFromMergedElementResolveResult(TypeScriptMergedTypeImplicitElement resolveResult) {
    PsiElement explicitElement = resolveResult.getExplicitElement();

    JSType jsType = resolveResult.getJSType();
    JSApplyContextElement elementToApply = myContext.peekJSElementToApply();
    final boolean inCall =
      elementToApply instanceof JSApplyCallElement ||
      elementToApply instanceof JSApplyInstanceContextElement &&
      ((JSApplyInstanceContextElement)elementToApply).getNewExpression() != null;
    if (inCall &&
        explicitElement instanceof JSFunction) {
      JSExpression methodExpression = elementToApply instanceof JSApplyCallElement
                                      ? ((JSApplyCallElement)elementToApply).getMethodExpression()
                                      : ((JSApplyInstanceContextElement)elementToApply).getNewExpression();
      jsType = JSDialectSpecificHandlersFactory.forElement(methodExpression).getGenericTypeEvaluator()
        .evaluateGenerics(jsType, methodExpression, explicitElement);
    }

    PsiElement source = explicitElement == null ? null : explicitElement.getParent();
    addTypeWithGuard(explicitElement, jsType, source);
  }

  /**
   * A declared type is added, and unless it is a record type, the initializer is not looked at. A
   * local initializer reference also ends it. Otherwise, JavaScript function or object literal
   * initializers add the property's static qualified name, and are then evaluated as guesses in
   * JavaScript or as declared in TypeScript. A plain value is evaluated only in the current file.
   */
  private boolean addTypeFromProperty(@NotNull JSProperty property) {
    boolean typeAdded = false;
    boolean skipEvaluatingProps = false;
    JSType jsType = property.getType();
    if (jsType != null) {
      addType(jsType, property);
      typeAdded = true;
      skipEvaluatingProps = !(jsType instanceof JSRecordType);
    }
    else if (tryAddTypeFromInitializerReference(property)) {
      typeAdded = true;
      skipEvaluatingProps = true;
    }

    if (!skipEvaluatingProps) {
      JSFunction functionInitializer = property.tryGetFunctionInitializer();
      JSObjectLiteralExpression objectLiteralExpression = property.getObjectLiteralExpressionInitializer();
      boolean providesNamespace = functionInitializer != null &&
                                  !functionInitializer.isGetProperty() &&
                                  !functionInitializer.isSetProperty()
                                  || objectLiteralExpression != null;
      boolean isTypeScript = DialectDetector.isTypeScript(property);
      String qualifiedName;
      if (!isTypeScript && providesNamespace && (qualifiedName = property.getQualifiedName()) != null) {
        final JSType type = JSNamedType.createType(qualifiedName, JSTypeSourceFactory.createTypeSource(property, false),
                                                   JSContext.STATIC);
        addType(type, property);
        typeAdded = true;
      }

      if (functionInitializer != null ||
          objectLiteralExpression != null) {
        boolean wasGuessed = myContext.isTypeGuessed();
        myContext.setTypeIsGuessed(!isTypeScript);

        if (functionInitializer != null) {
          typeAdded |= processFunction(functionInitializer);
        }
        else {
          addTypeFromObjectLiteralExpression(objectLiteralExpression, false);
        }
        myContext.setTypeIsGuessed(wasGuessed);
      }
      else {
        JSExpression value;
        if (isFromCurrentFile(property) && (value = property.getValue()) != null) {
          evaluateCachedTypes(value);
        }
      }
    }
    return typeAdded;
  }

  /**
   * Local variables produce a local namespace, so namespace lookups stay in their scope.
   */
  protected void addNamespaceFromQualifiedNamedElement(@NotNull final JSQualifiedNamedElement element) {
    boolean isLocal = element instanceof JSVariable && ((JSVariable)element).isLocal();
    final JSNamespace namespace = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedNamedElement(element), JSContext.STATIC, element,
                                                                     false, true, isLocal);
    addNamespace(namespace, element);
  }

  /**
   * Hook for subclasses; base behaviour adds nothing for classes, although callers still count it
   * as a type.
   */
  protected void addTypeFromClassCandidate(@NotNull JSClass resolveResult) {
  }

  /**
   * A for-each loop adds every component type of its collection through type guards, and returns
   * the first one or null. A for-in loop adds a string key type. A missing statement gives null
   * and adds nothing.
   */
  @Nullable
  private JSType addLoopVariable(@Nullable JSReferenceExpression expression,
                                 @NotNull PsiElement element,
                                 @Nullable final JSForInStatement forInStatement) {
    if (forInStatement == null) return null;
    if (forInStatement.isForEach()) {
      List<JSType> types = getComponentTypeFromArrayExpression(expression, forInStatement.getCollectionExpression());
      myContext.getProcessedExpression();

      for (JSType type : types) {
        addTypeWithGuard(element, type, expression);
      }
      return ContainerUtil.getFirstItem(types);
    } else {
      JSType parameterType = new JSForInStringType(JSTypeSourceFactory.createTypeSource(element, DialectDetector.isTypeScript(element)), JSTypeContext.INSTANCE);
      addTypeWithGuard(element, parameterType, element);
      return parameterType;
    }
  }

  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    return false;
  }

  /**
   * Every component type is added, but one is returned only when there is exactly one; zero or
   * several give null.
   */
  @Nullable
  public final JSType addComponentTypeFromArrayExpression(@Nullable JSExpression rawqualifier, @Nullable final JSExpression collectionExpression) {
    final List<JSType> types = getComponentTypeFromArrayExpression(rawqualifier, collectionExpression);
    for (JSType type : types) {
      addType(type, rawqualifier);
    }
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  /**
   * For ResolveProcessors, a literal index from 0 to Integer.MAX_VALUE selects a concrete element
   * from the source array literal, JSON array or tuple type. Example: in arr[1] with arr = [a, {x:
   * 1}], the second element is evaluated. Without a usable index, such as arr[i] or arr[1.5],
   * object literal elements are added. If nothing matches, the component type of the collection's
   * type is used.
   */
  @NotNull
  protected List<JSType> getComponentTypeFromArrayExpression(@Nullable JSExpression rawqualifier,
                                                             @Nullable final JSExpression collectionExpression) {
    if (collectionExpression == null) {
      return ContainerUtil.emptyList();
    }

    JSTypeEvaluationResult result = getExpressionType(collectionExpression);
    if (result == null) {
      return ContainerUtil.emptyList();
    }
    List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();

    JSType type = JSTypeUtils.getValuableType(result.getType());
    if (myTypeProcessor instanceof ResolveProcessor) {
      int index = -1;

      if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
        final JSExpression indexExpression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();
        if (indexExpression instanceof JSLiteralExpression) {
          if (((JSLiteralExpression)indexExpression).isNumericLiteral()) {
            final Object value = ((JSLiteralExpression)indexExpression).getValue();

            // Numeric literal values are expected to be Long or Double, as the assert checks. Only
            // Long values can select an element.
            assert value instanceof Double || value instanceof Long : indexExpression.getText();
            if (value instanceof Long) {
              if ((Long)value >= 0 && (Long)value <= Integer.MAX_VALUE) {
                index = Math.toIntExact((Long)value);
              }
            }
          }
        }
      }

      boolean processed = false;
      for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
        PsiElement source = element.getSource();

        if (source instanceof JsonFile) {
          source = ((JsonFile)source).getTopLevelValue();
        }

        if (source instanceof JSArrayLiteralExpression) {
          final JSExpression[] expressions = ((JSArrayLiteralExpression)source).getExpressions();
          if (index >= 0 && index < expressions.length) {
            addTypeFromElementResolveResult(expressions[index]);
            processed = true;
          }
          else {
            for (JSExpression expr : expressions) {
              if (expr instanceof JSObjectLiteralExpression) {
                addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)expr, false);
                processed = true;
              }
            }
          }
        }
        else if (source instanceof JsonArray) {

          final List<JsonValue> values = ((JsonArray)source).getValueList();
          if (index >= 0 && index < values.size()) {
            applyContextAndProcessResolvedElement(values.get(index));
            processed = true;
          }
        }
      }

      if (!processed && type instanceof JSTupleTypeImpl) {
        List<JSType> types = ((JSTupleTypeImpl)type).getTypes();
        if (index >= 0 && index < types.size()) {
          return Collections.singletonList(types.get(index));
        }
      }
    }
    return getComponentTypeFromProcessor(rawqualifier, type);
  }

  /**
   * Returns the single component type when there is exactly one. Nothing is added when type is
   * null, even though the list then holds any.
   */
  @Nullable
  public final JSType addComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type)  {
    List<JSType> types = getComponentTypeFromProcessor(rawqualifier, type);
    for (JSType jsType : types) {
      if (type != null) {
        addType(jsType, rawqualifier);
      }
    }
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  /**
   * An empty result is replaced by a non-strict any, so callers always get at least one type.
   */
  @NotNull
  protected List<JSType> getComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    List<JSType> result = getComponentTypeWithExpandingComposite(rawqualifier, type);
    return result.isEmpty() ? ContainerUtil.newArrayList(JSAnyType.get(rawqualifier, false)) : result;
  }

  /**
   * Unions are expanded per member, and a member without a component type contributes any.
   * Example: A[] | B[] gives [A, B]. A component stays strict only if both the container's source
   * and the component's source are strict.
   */
  @NotNull
  protected final List<JSType> getComponentTypeWithExpandingComposite(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    type = JSTypeUtils.getValuableType(type);
    if (type == null) return ContainerUtil.emptyList();

    if (type instanceof JSCompositeTypeImpl) {
      ArrayList<JSType> result = ContainerUtil.newArrayList();
      for (JSType typeOption : ((JSCompositeTypeImpl)type).getTypes()) {
        result.addAll(getComponentTypeFromProcessor(rawqualifier, typeOption));
      }
      return result;
    }

    final JSTypeSource prevSource = type.getSource();
    type = JSTypeUtils.getIndexableComponentType(type);
    if (type == null) return ContainerUtil.emptyList();

    type = JSTypeUtils.copyWithStrict(type, prevSource.isStrict() && type.isSourceStrict());
    return Collections.singletonList(type);
  }

  /**
   * Under contextual typing, a string literal type may be replaced by a tagged-literal key type or
   * by one from its contextual type, in that order. A literal with no constant type is unknown.
   */
  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawqualifier) {
    JSType type = getTypeFromConstant(rawqualifier);
    if (type != null) {
      if (type instanceof JSStringLiteralTypeImpl &&
          getContextualExpectedTypeKind() == JSExpectedTypeKind.CONTEXTUAL) {
        final PsiElement parent = rawqualifier.getParent();
        JSType keyType = TypeScriptLiteralKeyUtil.modifyStringLiteralTypeForTaggedLiteralType(rawqualifier, (JSStringLiteralTypeImpl)type, parent);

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
    } else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * The type comes from the first token of the expression. The identity comparisons on type work
   * because it only ever holds these string constants. ActionScript numbers without a dot become
   * int, so 3 and 1e5 give int and 3.5 gives number. BigInt literals need the BIG_INT feature. XML
   * kinds give null in TypeScript and JSX. ActionScript null and undefined give null.
   */
  @Nullable
  public static JSType getTypeFromConstant(@NotNull JSExpression rawqualifier) {
    String type = null;
    final ASTNode childNode = rawqualifier.getNode().getFirstChildNode();
    final IElementType constantType = childNode.getElementType();

    if (constantType == JSTokenTypes.STRING_LITERAL || constantType == JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL ||
        constantType == JSTokenTypes.BACKQUOTE) {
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
    else if (constantType == JSTokenTypes.NULL_KEYWORD) {
      if (!DialectDetector.isActionScript(rawqualifier)) {
        type = "null";
      }
    }
    else if (constantType == JSTokenTypes.UNDEFINED_KEYWORD) {
      if (!DialectDetector.isActionScript(rawqualifier)) {
        type = "undefined";
      }
    }

    if (type == "number" && DialectDetector.isActionScript(rawqualifier)) {
      final String text = childNode.getText();
      if (text.indexOf('.') == -1) {
        type = "int";
      }
    }
    
    if (type == "number" &&
        rawqualifier instanceof JSLiteralExpression && ((JSLiteralExpression)rawqualifier).isBigInteger() &&
        DialectDetector.hasFeature(rawqualifier, JSLanguageFeature.BIG_INT)) {
      type = "BigInt";
    }

    if ((type == "XMLList" || type == "XML") &&
        (DialectDetector.isTypeScript(rawqualifier) ||
         DialectDetector.isJSX(rawqualifier))) {
      type = null;
    }

    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true, false);
    String literalText;
    // Every dialect gets a string literal type with the first and last characters of the token
    // removed, so 'ab' gives the literal type ab. Numbers and booleans get literal types only in
    // TypeScript, and an unparseable number falls back to the named type number.
    if (type == "string" && (literalText = childNode.getText()).length() >= 2) {
      return new JSStringLiteralTypeImpl(literalText.substring(1, literalText.length() - 1), true, typeSource);
    }
    else if (type == "number" && (literalText = childNode.getText()).length() > 0 && DialectDetector.isTypeScript(rawqualifier)) {
      Double literal = JSNumberParser.tryParseNumericValue(literalText, true);
      if (literal != null) {
        return new JSNumberLiteralTypeImpl(literal, true, typeSource, literalText);
      }
    }
    else if (type == "boolean" &&
             (("true".equals(literalText = childNode.getText())) || "false".equals(literalText)) &&
             DialectDetector.isTypeScript(rawqualifier)) {
      return new JSBooleanLiteralTypeImpl("true".equals(literalText), true, typeSource);
    }

    return type != null ? JSNamedType.createType(type, typeSource, JSContext.INSTANCE) : null;
  }

  /**
   * Never used in TypeScript. A chain that starts with $ or jQuery.$ adds the jQuery type, and a
   * qualifier written as $ adds HTMLElement. If a call element is on top, it is taken off first,
   * so the type is the call's result rather than being applied as a call. getComponentById
   * references are handed to tryAddBindowsType.
   */
  private boolean addAdditionalTypes(@NotNull JSReferenceExpression localQualifier, @NotNull JSReferenceExpression qualifier) {
    if (DialectDetector.isTypeScript(localQualifier)) return false;

    boolean hasSomeType = false;
    final String localQualifierText = localQualifier.getText();

    if ("$".equals(localQualifierText) || "jQuery.$".equals(localQualifierText)) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();

      Runnable addTypeRunnable = () -> {
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(localQualifier, false);
        addType(JSNamedType.createType("jQuery", typeSource, JSContext.UNKNOWN), localQualifier);
      };

      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      }
      else {
        addTypeRunnable.run();
      }
      hasSomeType = true;
    }

    if ("$".equals(qualifier.getText())) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();

      Runnable addTypeRunnable = () -> {
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(localQualifier, false);
        addType(JSNamedType.createType("HTMLElement", typeSource, JSContext.UNKNOWN), localQualifier);
      };

      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      }
      else {
        addTypeRunnable.run();
      }
      hasSomeType = true;
    }
    else if ("getComponentById".equals(qualifier.getReferencedName())) {
      hasSomeType |= tryAddBindowsType(qualifier);
    }

    return hasSomeType;
  }

  /**
   * Needs a call with a literal first argument, in a file injected into another file that
   * JSTagContextBuilder accepts. Implicit elements indexed under the unquoted id are searched, and
   * the first one inside an XML tag gives the type name. That type goes to the processor directly,
   * without applying the stack.
   */
  private boolean tryAddBindowsType(JSReferenceExpression qualifier) {
    PsiElement element = qualifier.getParent();
    if (!(element instanceof JSCallExpression)) return false;

    final JSArgumentList argumentList = ((JSCallExpression)element).getArgumentList();
    if (argumentList == null) return false;
    final JSExpression[] expressions = argumentList.getArguments();
    if (expressions.length == 0 || !(expressions[0] instanceof JSLiteralExpression)) return false;
    final String val = StringUtil.unquoteString(expressions[0].getText());

    PsiElement contextElement = qualifier.getContainingFile().getContext();
    if (contextElement == null) return false;

    PsiFile containingFile = contextElement.getContainingFile();

    if (JSTagContextBuilder.isBindowsXml(containingFile)) {
      Collection<JSImplicitElementsIndex.JSElementProxy> proxies = JSIndexContent.get(containingFile).getImplicitElements().get(val);
      if (proxies != null) {
        for (JSImplicitElementsIndex.JSElementProxy proxy : proxies) {
          PsiElement elementAtOffset = proxy.toOffsetBasedImplicitElement(containingFile).getElementAtOffset();
          if (elementAtOffset != null) {
            final XmlTag tag = PsiTreeUtil.getParentOfType(elementAtOffset, XmlTag.class);
            if (tag != null) {
              JSType type = JSNamedType
                .createType(JSTagContextBuilder.getTypeName(tag), JSTypeSourceFactory.createTypeSource(elementAtOffset), JSContext.UNKNOWN);
              myTypeProcessor.process(type, myContext, elementAtOffset);
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Prefers the qualified name and falls back to the simple name; returns null only when both are
   * null.
   */
  @Nullable
  private static String getElementQName(JSNamedElement psiElement) {
    String name = null;

    if (psiElement instanceof JSQualifiedNamedElement) {
      name = ((JSQualifiedNamedElement)psiElement).getQualifiedName();
    }

    if (name == null) name = psiElement.getName();
    return name;
  }

  /**
   * A property destructuring element on top is consumed. A rest property destructures the whole
   * record, and a named property evaluates the matching property of the literal. Otherwise the
   * record type goes straight to the processor with the literal as source, and other pending apply
   * elements are not applied.
   */
  protected void addTypeFromObjectLiteralExpression(JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
    JSApplyContextElement peek = myContext.peekJSElementToApply();
    if (peek instanceof JSApplyPropertyElement) {
      myContext.processWithoutTopJSElementToApply(() -> {
        final JSDestructuringProperty destructuringProperty = ((JSApplyPropertyElement)peek).getProperty();
        if (destructuringProperty.isRest()) {
          JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
          JSApplyContextUtil.processDestructuringProperty((JSApplyPropertyElement)peek, recordType, (newType, newElement) -> {
            addType(newType, newElement);
          });
        }
        else {
          JSProperty property = expression.findProperty(destructuringProperty.getName());
          if (property != null) {
            addTypeFromProperty(property);
          }
        }
      });
    }
    else {
      JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
      myTypeProcessor.process(recordType, myContext, expression);
    }
  }

  /**
   * ActionScript literals are plain Object. Otherwise every named property becomes a member, and
   * spreads are merged only when evaluatePropertyTypes is set. Example: {[k]: 1, a: "x"} with k a
   * string adds a string indexer of the widened number | string. A numeric computed key adds to
   * both indexers, and no indexer exists without computed keys.
   */
  @NotNull
  protected JSType getObjectLiteralType(JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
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

    for (JSElement property : properties) {
      if (property instanceof JSProperty) {
        JSRecordType.TypeMember type = getTypeFromSimplePropertyValue((JSProperty)property, evaluatePropertyTypes);
        if (type != null) typeMembers.add(type);

        boolean hasComputedName = false;
        if (property instanceof JSComputedPropertyNameOwner) {
          final ES6ComputedName computedPropertyName = ((JSComputedPropertyNameOwner)property).getComputedPropertyName();

          if (computedPropertyName != null) {
            hasComputedName = true;
            hasComputedProps = true;

            final JSExpression jsExpression = computedPropertyName.getExpression();
            final JSType propNameType = JSResolveUtil.getExpressionJSType(jsExpression);
            JSType propNameValuableType = JSTypeUtils.getValuableType(propNameType);

            if (propNameValuableType instanceof JSStringType) {
              syntheticStringIndexerTypes.add(getWidenedPropertyType(property));
            }
            if (propNameValuableType instanceof JSNumberType) {
              syntheticNumericIndexerTypes.add(getWidenedPropertyType(property));
              // numeric keys also contribute to the string indexer
              syntheticStringIndexerTypes.add(getWidenedPropertyType(property));
            }
          }
        }

        // plain property names also contribute to the string indexer
        if (!hasComputedName) {
          syntheticStringIndexerTypes.add(getWidenedPropertyType(property));
        }
      }
      else if (property instanceof JSSpreadExpression && evaluatePropertyTypes) {
        JSType spreadType = getObjectLiteralPropertyValueType(((JSSpreadExpression)property).getExpression());
        if (spreadType != null) {
          typeMembers.addAll(spreadType.asRecordType().getTypeMembers());
        }
      }
    }

    if (hasComputedProps && syntheticStringIndexerTypes.size() > 0) {
      typeMembers.add(new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, typeSource, JSTypeContext.INSTANCE),
                                                              JSCompositeTypeImpl.optimizeTypeIfComposite(
                                                                new JSCompositeTypeImpl(typeSource, syntheticStringIndexerTypes)),
                                                              (PsiElement)null));
    }

    if (hasComputedProps && syntheticNumericIndexerTypes.size() > 0) {
      typeMembers.add(new JSRecordTypeImpl.IndexSignatureImpl(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE),
                                                              JSCompositeTypeImpl.optimizeTypeIfComposite(
                                                                new JSCompositeTypeImpl(typeSource, syntheticNumericIndexerTypes)),
                                                              (PsiElement)null));
    }

    JSFreshObjectLiteralTypeImpl impl = new JSFreshObjectLiteralTypeImpl(typeSource, typeMembers);
    return impl;
  }

  @Nullable
  private static JSType getWidenedPropertyType(JSElement property) {
    return JSTypeUtils.expandEnumLiteralIfNeeded(JSTypeUtils.widenLiteralTypes(((JSProperty)property).getType()));
  }

  /**
   * Computed names are used without brackets, and a property with no name gives no member. Types
   * are filled in only when evaluatePropertyTypes is set; function properties use their signature.
   */
  @Nullable
  private JSRecordType.TypeMember getTypeFromSimplePropertyValue(@NotNull JSProperty property, boolean evaluatePropertyTypes) {
    String name = property.getName();
    if (name == null && property instanceof JSComputedPropertyNameOwner) {
      name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets((JSComputedPropertyNameOwner)property);
    }
    if (name == null) return null;
    JSType type = null;
    if (evaluatePropertyTypes) {
      if (property instanceof ES6FunctionProperty) {
        type = TypeScriptTypeParser.buildFunctionType((JSFunction)property);
      } else {
        type = getObjectLiteralPropertyValueType(property.getValue());
      }
    }
    return new JSRecordTypeImpl.PropertySignatureImpl(name, type, false, property);
  }

  /**
   * Types a property value or spread through this evaluator's context hook, with literal widening.
   */
  private JSType getObjectLiteralPropertyValueType(@Nullable JSExpression expression) {
    return getExpressionTypeWithGuard(expression, true);
  }

  /**
   * Walks up the tree from the reference with the given processor. Only a definition expression
   * found this way adds a type and returns true.
   */
  private boolean findDef(@NotNull final JSReferenceExpression qualifier, @NotNull SinkResolveProcessor processor) {
    PsiElement parent = qualifier.getParent();

    JSResolveUtil.treeWalkUp(processor, qualifier, parent, qualifier);
    PsiElement jsElement = processor.getResult();

    if (jsElement instanceof JSDefinitionExpression) {
      addTypeFromDefExpr((JSDefinitionExpression)jsElement);
      return true;
    }
    return false;
  }

  /**
   * A strict declared type is narrowed by type guards and ends the method; a non-strict one is
   * added and evaluation continues. A function initializer is used only when the stack is not
   * empty. Initializers are evaluated only when the context is not already guessing. An explicitly
   * declared namespace is added in instance or static context to match the stack, and it is
   * explicit when its doc comment has a namespace tag.
   */
  protected void addTypeFromDefExpr(@NotNull final JSDefinitionExpression psiElement) {
    JSType jsType = psiElement.getType();
    if (jsType != null) {
      boolean isStrict = jsType.getSource().isStrict();
      if (isStrict) {
        addTypeWithGuard(psiElement, jsType, psiElement);
      }
      else {
        addType(jsType, psiElement);
      }

      if (isStrict) return;
    }

    JSFunctionExpression initializer = psiElement.tryGetFunctionExpressionInitializer();
    boolean canHaveType = initializer != null && !myContext.isJSElementsToApplyEmpty();
    if (canHaveType && processFunction(initializer)) {
      return;
    }
    else {
      boolean evaluateInitializer = !myContext.isTypeGuessed();

      if (evaluateInitializer) {
        boolean initializerProcessed = false;
        if (isFromCurrentFile(psiElement)) {
          JSExpression expr = JSPsiImplUtils.getRightmostOperand(psiElement);
          if (expr != null) {
            evaluateCachedTypes(expr);
            initializerProcessed = true;
          }
        }

        if (!initializerProcessed) {
          tryAddTypeFromInitializerReference(psiElement);
        }
      }

      if (!canHaveType) {
        if (jsType == null) myTypeProcessor.setUnknownElement(psiElement);
      }

      String type = psiElement.getQualifiedName();
      if (psiElement.isNamespaceExplicitlyDeclared() && type != null) {
        final JSContext jsContext =
          myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement ? JSContext.INSTANCE : JSContext.STATIC;
        JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(psiElement);
        boolean explicitType = comment != null && comment.hasNamespaceTag();
        final JSNamespace namespace =
          JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(type), jsContext, comment, explicitType);
        addNamespace(namespace, explicitType ? EXPLICIT_TYPE_MARKER_ELEMENT : psiElement);
      }
    }
  }

  /**
   * Quoted initializer text is ignored. Returns true when the text resolves locally to a named
   * element, even if the guard then refuses to evaluate it.
   */
  protected boolean tryAddTypeFromInitializerReference(@NotNull PsiElement resolveResult) {
    String initializerReference =
      resolveResult instanceof JSDefinitionExpression
      ? ((JSDefinitionExpression)resolveResult).getInitializerReference()
      : resolveResult instanceof JSProperty
        ? ((JSProperty)resolveResult).getInitializerReference()
        : resolveResult instanceof JSVariable
          ? ((JSVariable)resolveResult).getLiteralOrReferenceInitializerText()
          : resolveResult instanceof JSExportAssignment
            ? ((JSExportAssignment)resolveResult).getInitializerReference()
            : null;

    if (initializerReference != null && !StringUtil.isQuotedString(initializerReference)) {
      PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(initializerReference, resolveResult);

      if (localResolve instanceof JSNamedElement) {
        processItem(localResolve, JSEvaluateContext.JSEvaluationPlace.DEFAULT, e -> addTypeFromResolveResult(e));
        return true;
      }
      else {
        return false;
      }
    }
    return false;
  }

  /**
   * Hook for subclasses; base behaviour uses the contextual kind for parameter types, return types
   * and string literal keys.
   */
  @NotNull
  protected JSExpectedTypeKind getContextualExpectedTypeKind() {
    return JSExpectedTypeKind.CONTEXTUAL;
  }

  /**
   * Adds the operand's type, as evaluated by JSResolveUtil, for the whole expression, or marks the
   * expression unknown.
   */
  private void simpleEvalType(JSExpression rawqualifier, JSExpression lOperand) {
    JSType evaluatedType = JSResolveUtil.getExpressionJSType(lOperand);
    if (evaluatedType != null) {
      addType(evaluatedType, rawqualifier);
    }
    else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * When the guard refuses, a QualifiedItemProcessor is marked as having an undefined result
   * before returning false.
   */
  protected <T extends PsiElement> boolean processItem(@NotNull T element,
                                                    @NotNull JSEvaluateContext.JSEvaluationPlace place,
                                                    @NotNull Consumer<T> runnable) {
    if (!processWithEvaluationGuard(element, place, runnable)) {
      if (myTypeProcessor instanceof QualifiedItemProcessor) {
        ((QualifiedItemProcessor)myTypeProcessor).resolved = QualifiedItemProcessor.TypeResolveState.Undefined;
      }
      return false;
    }
    return true;
  }

  /**
   * True when no guard exists on this thread or this element and place are not yet being
   * evaluated.
   */
  public static boolean canProcessWithEvaluationGuard(@NotNull PsiElement element, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    JSRecursionGuard context = recursionGuardHolder.get();
    return context == null || !context.isAlreadyProcessingItem(element, place);
  }

  /**
   * The same element at the same place deeper in the call stack is refused, while a different
   * place is allowed. Example: evaluating x at DEFAULT and reaching x again at DEFAULT returns
   * false, but x at EXPORTED_ELEMENT runs. The finally block removes the entry, and the creator
   * also clears the thread-local guard.
   */
  public static <T extends PsiElement> boolean processWithEvaluationGuard(@NotNull T element, @NotNull JSEvaluateContext.JSEvaluationPlace place, @NotNull Consumer<T> runnable) {
    JSRecursionGuard context = recursionGuardHolder.get();
    boolean created = false;
    if (context == null) {
      context = new JSRecursionGuard();
      recursionGuardHolder.set(context);
      created = true;
    }

    if (!created && context.isAlreadyProcessingItem(element, place)) {
      return false;
    }

    try {
      context.addProcessingItem(element, place);
      runnable.accept(element);
      return true;
    }
    finally {
      context.removeProcessingItem(element, place);
      if (created) recursionGuardHolder.set(null);
    }
  }

  /**
   * Null gives null without calling JSResolveUtil.
   */
  @Contract("null,_->null")
  public static JSType getExpressionTypeWithGuard(@Nullable JSExpression expression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    if (expression == null) return null;

    return JSResolveUtil.getExpressionJSType(expression, place);
  }

  /**
   * Uses this evaluator's context hook, and widens literal types only when asked.
   */
  @Nullable
  public JSType getExpressionTypeWithGuard(@Nullable JSExpression expression,
                                            boolean widenIfNeeded) {
    if (expression == null) return null;

    JSType expressionType = getExpressionTypeInContext(expression);
    return widenIfNeeded
           ? widenExpressionTypeByContextualType(expression, DialectDetector.isTypeScript(expression), expressionType)
           : expressionType;
  }

  /**
   * A property destructuring element on top is consumed by looking up that name inside the
   * resolved element. Otherwise the element goes to the processor with the full context.
   */
  private void applyContextAndProcessResolvedElement(@NotNull PsiElement resolve) {
    if (myContext.peekJSElementToApply() instanceof JSApplyPropertyElement) {
      myContext.processWithoutTopJSElementToApply((Processor)(candidate -> {
        JSApplyPropertyElement property = (JSApplyPropertyElement)candidate;

        return applyDestructuringPropertyAndProcessResolvedElement(resolve, property);
      }));
    }
    else {
      myTypeProcessor.processResolvedElement(resolve, myContext);
    }
  }

  /**
   * Named elements with a different name are skipped, while elements that are not
   * JSPsiNamedElementBase are all evaluated. Each runs under the EXPORTED_ELEMENT guard with its
   * own file as local scope, and the search always continues. Resolution runs at the processed
   * expression, or at the resolved element when none is set.
   */
  private boolean applyDestructuringPropertyAndProcessResolvedElement(@NotNull PsiElement resolve, @NotNull JSApplyPropertyElement property) {
    String name = property.getName();
    JSResolveProcessorBase processor = new JSResolveProcessorBase(name) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        if (!(element instanceof JSPsiNamedElementBase) || name.equals(((JSPsiNamedElementBase)element).getName())) {
          JSTypeEvaluator.processWithEvaluationGuard(element, JSEvaluateContext.JSEvaluationPlace.EXPORTED_ELEMENT, e -> {
            JSTypeEvaluator.this.myContext.withLocalScope(e.getContainingFile(), () -> {
              JSTypeEvaluator.this.addTypeFromResolveResult(e);
            });
          });
        }
        return true;
      }
    };
    PsiElement place = myContext.getProcessedExpression();
    if (place == null) {
      place = resolve;
    }
    return QualifiedItemProcessor.processResolvedElement(resolve, myContext, processor, place);
  }
}
