package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReferenceItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyElvisContextElement;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralType;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.evaluable.JSQualifiedReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType;
import com.intellij.lang.javascript.psi.util.SoftlyCachedValue;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.SystemProperties;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;
  /**
   * Each thread gets its own complexity budget, created lazily on first use.
   */
  private static final ThreadLocal<JSEvaluatorComplexityTracker> ourComplexityTracker = ThreadLocal.withInitial(() -> new JSEvaluatorComplexityTracker());
  private static final JSComplexityAwareRecursionGuard<JSEvaluationKey> ourRecursionGuard =
    new JSComplexityAwareRecursionGuard<>("js.type.evaluator");
  private static final Map<Thread, JSEvaluatorComplexityTracker> ourTestComplexityTracker = new ConcurrentHashMap<>();
  /**
   * Starts at the budget of a freshly created tracker.
   */
  private static volatile int ourTestMaxComplexity = new JSEvaluatorComplexityTracker().getComplexityLeft();

  public static final int MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE = 20;
  /**
   * Read once at class load from a system property, defaulting to 10.
   */
  private static final int MAX_MODULES_TO_EVALUATE = SystemProperties.getIntProperty("idea.javascript.max.modules.to.process", 10);
  private static final Key<SoftlyCachedValue<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>>> CACHE_KEY_EXPRESSION_TYPE = Key.create("js.evaluator.expression.type");
  private static final Key<SoftlyCachedValue<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>>> CACHE_KEY_CONTEXTUAL_EXPRESSION_TYPE = Key.create("js.contextual.evaluator.expression.type");

  /**
   * A fresh processor is used for each computation, and evaluation happens in the element's own
   * containing file.
   */
  private static final Function<PsiElement, JSTypeEvaluationResult> CACHE_PROVIDER_EXPRESSION_TYPE = (element) -> {
    final JSTypeEvaluationProcessor typeProcessor = new JSTypeEvaluationResultProcessor();
    final PsiFile targetFile = element.getContainingFile();
    doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, element);
    return typeProcessor.getResult();
  };

  /**
   * Uses an evaluator in contextual-override mode and calls the dispatch directly, with no extra
   * evaluation guard.
   */
  private static final Function<PsiElement, JSTypeEvaluationResult> CACHE_PROVIDER_CONTEXTUAL_EXPRESSION_TYPE = (element) -> {
    final JSTypeEvaluationProcessor typeProcessor = new JSTypeEvaluationResultProcessor();
    final JSTypeEvaluator typeEvaluator = createEvaluator(element.getContainingFile(), typeProcessor, element, true);
    typeEvaluator.doEvaluateExpressionOrElementTypes(element);
    return typeProcessor.getResult();
  };

  private static final String JQUERY_NS = "jQuery";

  protected final JSEvaluateContext myContext;
  @NotNull protected final JSTypeProcessorWrapper myTypeProcessor;
  protected final JSTypeEvaluationHelper myHelper;

  private static final Predicate<JSInitializerOwner> WITH_TYPE_DECLARATION_PREDICATE =
    owner -> owner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)owner).getTypeElement() != null;

  @Deprecated
  protected JSTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor) {
    // Falls back to the default evaluation helper.
    this(context, processor, JSTypeEvaluationHelper.DEFAULT);
  }

  protected JSTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor, @NotNull JSTypeEvaluationHelper helper) {
    myContext = context;
    // The processor is always wrapped, so subclasses see only the wrapper.
    myTypeProcessor = new JSTypeProcessorWrapper(processor);
    myHelper = helper;
  }

  @Nullable
  public static JSType forceEvaluateType(@NotNull final PsiElement target, @NotNull final JSExpression expr, @NotNull final PsiFile targetFile) {
    final JSSimpleTypeProcessor typeProcessor = new JSSimpleTypeProcessor(target);

    // The callback returns null only because the guard needs a return value. The type is read from
    // the processor afterwards.
    processWithEvaluationGuard(expr, () -> {
      doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, expr);
      return null;
    });

    return typeProcessor.getType();
  }

  public static void evaluateTypes(@NotNull final JSExpression expr, @NotNull final JSTypeProcessor typeProcessor) {
    evaluateExpressionOrElementTypes(expr.getContainingFile(), typeProcessor, expr);
  }

  public static void evaluateTypes(@NotNull final JSExpression expr, @NotNull final PsiFile targetFile, @NotNull final JSTypeProcessor typeProcessor) {
    evaluateExpressionOrElementTypes(targetFile, typeProcessor, expr);
  }

  public static void evaluateExpressionOrElementTypes(@NotNull final PsiFile targetFile,
                                                      @NotNull final JSTypeProcessor typeProcessor,
                                                      @NotNull final PsiElement element) {
    processWithEvaluationGuard(element, () -> {
      // Expressions go through the public instance evaluateTypes. Any other element uses the
      // internal dispatch.
      if (element instanceof JSExpression) {
        final JSTypeEvaluator typeEvaluator = createEvaluator(targetFile, typeProcessor, element, false);
        typeEvaluator.evaluateTypes((JSExpression)element);
      } else {
        doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, element);
      }
      return null;
    });
  }

  private static void doEvaluateExpressionOrElementTypes(@NotNull PsiFile targetFile, @NotNull JSTypeProcessor typeProcessor, @NotNull PsiElement element) {
    JSTypeEvaluator evaluator = createEvaluator(targetFile, typeProcessor, element, false);
    evaluator.doEvaluateExpressionOrElementTypes(element);
  }

  private void doEvaluateExpressionOrElementTypes(@NotNull PsiElement element) {
    // Definition expressions are treated like other elements and resolved, not evaluated as
    // expressions.
    if (element instanceof JSExpression && !(element instanceof JSDefinitionExpression)) {
      doEvaluateTypes((JSExpression)element);
    }
    else if (element instanceof JSDestructuringContainer) {
      evaluateDestructuringContainer((JSDestructuringContainer)element);
    }
    else {
      doAddTypeFromResolveResult(element);
    }
  }

  /**
   * @param targetFile file where target expression is located
   */
  private static JSTypeEvaluator createEvaluator(@NotNull final PsiFile targetFile,
                                                 @NotNull final JSTypeProcessor typeProcessor,
                                                 @NotNull final PsiElement element,
                                                 final boolean contextualOverrideEvaluation) {
    final JSEvaluateContext context = new JSEvaluateContext(targetFile, contextualOverrideEvaluation);
    return createEvaluator(typeProcessor, element, context);
  }

  @NotNull
  public static JSTypeEvaluator createEvaluator(@NotNull final JSTypeProcessor typeProcessor,
                                                @NotNull final PsiElement element,
                                                @NotNull final JSEvaluateContext context) {
    // The evaluator subclass comes from the dialect of the element, not of the target file.
    JSTypeEvaluator evaluator = JSDialectSpecificHandlersFactory.forElement(element).newTypeEvaluator(context, typeProcessor);
    return evaluator;
  }

  @Nullable
  public static JSTypeEvaluationResult getExpressionType(@NotNull JSExpression expression) {
    return getElementType(expression, false);
  }

  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element){
    return getElementType(element, false);
  }

  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element, boolean isContextual){
    Key<SoftlyCachedValue<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>>> key;
    Function<PsiElement, JSTypeEvaluationResult> provider;
    if (isContextual) {
      key = CACHE_KEY_CONTEXTUAL_EXPRESSION_TYPE;
      provider = CACHE_PROVIDER_CONTEXTUAL_EXPRESSION_TYPE;
    } else {
      key = CACHE_KEY_EXPRESSION_TYPE;
      provider = CACHE_PROVIDER_EXPRESSION_TYPE;
    }

    // The key includes the provider class, so contextual and plain evaluation of the same element
    // are tracked as separate nodes by the recursion guard.
    JSEvaluationKey node = new JSEvaluationKey(element, isContextual, provider.getClass());

    // Yields null when there is no entry or the entry is out of date, which makes the guard
    // recompute.
    Supplier<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>> getCachedValue = () -> {
      SoftlyCachedValue<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>> prevCachedValue = element.getUserData(key);
      if (prevCachedValue != null) {
        JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult> prevValue = prevCachedValue.getUpToDateOrNull();
        if (prevValue != null) {
          return prevValue;
        }
      }
      return null;
    };

    // A cached result is tied to the project's PSI modification tracker, so any PSI change makes
    // it stale.
    Consumer<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>> cacheNewValue =
      it -> element.putUserData(key, new SoftlyCachedValue<>(it, PsiModificationTracker.SERVICE.getInstance(element.getProject())));

    // The guard decides whether to reuse the cached value, compute a new one, or stop recursion.
    // The provider ignores its argument and always evaluates the captured element.
    return ourRecursionGuard.getCachedValue(node, getComplexityTracker(), getCachedValue, cacheNewValue, (p) -> provider.apply(element));
  }

  /**
   * @param element JSExpression to be processed
   * @return evaluated type in contextual mode
   */
  @Nullable
  public static JSTypeEvaluationResult getContextualType(@NotNull JSExpression element){
    return getElementType(element, true);
  }


  private void addTypeEvaluationResultElement(@NotNull JSTypeEvaluationResult.JSTypeEvaluationResultElement element) {
    // The outer expression and source are read before the element's evaluation context is combined
    // in, so the guard below checks against the caller's context.
    JSReferenceExpression originalExpression = myContext.getProcessedExpression();
    PsiElement originalSource = myContext.getSource();

    myContext.withCombinedContext(element.getEvaluationContext(), () -> {
      PsiElement source = element.getSource();

      // An additional type takes precedence over the main type and bypasses the guard.
      if (element.getAdditionalType() != null) {
        addAdditionalType(element.getAdditionalType(), source);
        return;
      }

      JSType guardedType = myHelper.getGuardedTypeByEvaluateContext(element.getType(), myContext, originalSource, originalExpression);
      if (guardedType != null) {
        applyContextAndProcess(guardedType, source);
      } else {
        // When the guard rejects the type, the element must carry a source to report as unknown or
        // resolved.
        assert source != null;
        if (element.isForUnknownElement()) {
          myTypeProcessor.setUnknownElement(source);
        } else {
          applyContextAndProcessResolvedElement(source);
        }
      }
    });
  }

  public void addType(@Nullable JSType type, @Nullable PsiElement source) {
    addType(type, source, false);
  }

  public void addType(@Nullable JSType type, @Nullable PsiElement source, boolean skipGuard) {
    doAddType(type, source, skipGuard);
  }

  @Deprecated
  protected void doAddType(@NotNull JSType type, @Nullable PsiElement source) {
    doAddType(type, source, false);
  }

  protected void doAddType(@Nullable JSType type, @Nullable PsiElement source, boolean skipGuard) {
    // Additional types are gathered before the evaluable-only shortcut, so reference types still
    // contribute them.
    addAdditionalTypesForType(type);

    if (type instanceof JSEvaluableOnlyType) {
      // evaluable types should never be processed as is, they should never appear in transport
      // e.g. type alias types and qualified reference types should be mapped into referenced types
      ((JSEvaluableOnlyType)type).evaluate(this);
      return;
    }

    // Callers pass skipGuard when the type was already guarded, so it is not filtered twice.
    type = skipGuard ? type : myHelper.getGuardedTypeByEvaluateContext(type, myContext, source);
    if (type == null) return;

    // Each handler receives the previous handler's result, so registration order matters.
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
      type = handler.adjustTypeBeforeAdd(type, myContext);
    }

    final JSType unwrappedType = JSTypeUtils.unwrapDecorations(type);
    // A union is split only when some member, with decorations unwrapped, is evaluable-only. Each
    // member then goes back through doAddType on its own and gets evaluated, and the union itself
    // is never processed. Other unions pass through whole.
    if (type instanceof JSUnionOrIntersectionType &&
        ((JSUnionOrIntersectionType)type).getTypes().stream().map(JSTypeUtils::unwrapDecorations).anyMatch(JSEvaluableOnlyType.class::isInstance)) {

      for(JSType typeOption: ((JSUnionOrIntersectionType)type).getTypes()) {
        doAddType(typeOption, source, skipGuard);
      }
      return;
    }

    // Only JSDoc module references that resolve to a JSFile are processed, each inside the
    // evaluation guard to avoid re-entering the same module.
    final Collection<PsiElement> referencedJSDocModules = CommonJSUtil.resolveJSDocCommentModules(unwrappedType, null);
    for (PsiElement module : referencedJSDocModules) {
      if (module instanceof JSFile) {
        processWithEvaluationGuard(module, () -> {
          addTypeFromExternalModuleReferenceResolveResult(module);
          return null;
        });
      }
    }
    applyContextAndProcess(type, source);
  }

  private void addAdditionalTypesForType(@Nullable JSType type) {
    // For an apply-call type the base type is checked. Any other kind yields null and adds
    // nothing.
    JSType referenceType = (type instanceof JSReferenceType || type instanceof JSQualifiedReferenceType) ? type
                                                                                               : (type instanceof JSApplyCallType) ? (
                                                                                                 (JSApplyCallType)type).getBaseType() :
                                                                                               null;

    if (referenceType instanceof JSReferenceItem) {
      PsiElement element = referenceType.getSourceElement();

      if (element != null) {
        JSReferenceItem refType = (JSReferenceItem) referenceType;
        addAdditionalTypes(element, refType, refType);
      }
    }
  }

  private void applyContextAndProcess(@NotNull JSType type, @Nullable PsiElement source) {
    // Evaluable types are substituted before any context element is applied to them.
    if (type instanceof JSEvaluableType) {
      type = type.substitute();
    }

    if (!myContext.isJSElementsToApplyEmpty()) {
      // The top apply-context element is popped for the recursive doAddType and pushed back
      // afterwards, so the stack is unchanged for the caller. With two elements stacked, the top
      // one is applied here and the nested call applies the other.
      final JSApplyContextElement pop = myContext.popJSElementToApply();
      JSType resultType = JSApplyContextUtil.applyContextElementToType(type, pop);
      if (resultType != null) {
        resultType = myHelper.getGuardedTypeByEvaluateContext(resultType, myContext, source);
        // skipGuard is true because the result was already guarded on the line above.
        doAddType(resultType, source, true);
      }
      myContext.pushJSElementToApply(pop);
    } else {
      type = myHelper.getGenericTypeEvaluator().evaluateGenerics(type, myContext.getProcessedExpression(), null);
      // Outside a strict context, strictness is stripped from the whole type tree.
      if (!myContext.isStrict() && type.isSourceStrict()) {
        type = JSTypeUtils.copyWithStrictRecursive(type, false);
      }

      type = JSCompositeTypeImpl.optimizeTypeForSubstitute(type, myContext.getProcessedExpression());

      // freshness is removed when the type's source is a variable
      if (type instanceof JSFreshObjectLiteralType && myContext.getSource() instanceof JSVariable) {
        type = ((JSFreshObjectLiteralType) type).removeFreshness();
      }
      myTypeProcessor.process(type, myContext, source);
    }
  }

  private void addNamespace(@NotNull JSNamespace namespace, @Nullable PsiElement source) {
    addAdditionalType(namespace, source);
  }

  public void addAdditionalType(@NotNull final JSType type, @Nullable final PsiElement source) {
    // The additional type is applied through the processor's additional-type path, not as a main
    // result.
    myTypeProcessor.evaluateAdditionalType(() -> applyContextAndProcess(type, source));
  }

  private void doEvaluateTypes(JSExpression rawqualifier) {
    // Any elvis context found for the expression stays applied only while it is evaluated.
    if (rawqualifier != null) {
      JSApplyElvisContextElement elvisContext = JSApplyElvisContextElement.getElvisContext(rawqualifier);
      if (elvisContext != null) {
        myContext.processWithJSElementToApply(elvisContext, () -> doEvaluateTypesImpl(rawqualifier));
        return;
      }
    }

    doEvaluateTypesImpl(rawqualifier);
  }

}
