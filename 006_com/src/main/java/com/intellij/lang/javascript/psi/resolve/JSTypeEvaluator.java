package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralType;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.psi.util.SoftlyCachedValue;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiUtilCore;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Evaluates the types of JS expressions and elements and passes each one to the wrapped type
 * processor. Instances are created by the dialect handler factory.
 */
public class JSTypeEvaluator {
  // Marks a type as declared explicitly in its element
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  /**
   * Each thread keeps its own complexity budget, so evaluations on different threads never draw
   * from the same tracker.
   */
  private static final ThreadLocal<JSEvaluatorComplexityTracker> ourComplexityTracker = ThreadLocal.withInitial(JSEvaluatorComplexityTracker::new);
  private static final JSComplexityAwareRecursionGuard<JSEvaluationKey> ourRecursionGuard = new JSComplexityAwareRecursionGuard<>("js.type.evaluator");
  private static final Map<Thread, JSEvaluatorComplexityTracker> ourTestComplexityTracker = new ConcurrentHashMap<>();
  private static volatile int ourTestMaxComplexity = new JSEvaluatorComplexityTracker().getComplexityLeft();

  public static final int MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE = 20;
  /**
   * Read from a system property, with 10 as the fallback.
   */
  private static final int MAX_MODULES_TO_EVALUATE = JSUtils.getSystemPropertySafely("idea.javascript.max.modules.to.process", 10);

  private static final Key<SoftlyCachedValue<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>>> CACHE_KEY_EXPRESSION_TYPE = Key.create("js.evaluator.expression.type");
  private static final Key<SoftlyCachedValue<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>>> CACHE_KEY_CONTEXTUAL_EXPRESSION_TYPE = Key.create("js.contextual.evaluator.expression.type");
  /**
   * Plain evaluation in the element's own file, used to fill the non-contextual cache.
   */
  private static final Function<PsiElement, JSTypeEvaluationResult> CACHE_PROVIDER_EXPRESSION_TYPE = param -> {
    JSTypeEvaluationProcessor typeProcessor = new JSTypeEvaluationResultProcessor();
    PsiFile targetFile = param.getContainingFile();
    doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, param);
    return typeProcessor.getResult();
  };
  /**
   * Contextual evaluation; for an element that is not an expression, the processor's result is
   * returned with no evaluation run.
   */
  private static final Function<PsiElement, JSTypeEvaluationResult> CACHE_PROVIDER_CONTEXTUAL_EXPRESSION_TYPE = param -> {
    JSTypeEvaluationProcessor typeProcessor = new JSTypeEvaluationResultProcessor();
    JSTypeEvaluator typeEvaluator = createEvaluator(param.getContainingFile(), typeProcessor, param, true);
    if (param instanceof JSExpression) {
      typeEvaluator.doEvaluateTypes((JSExpression)param);
    }

    return typeProcessor.getResult();
  };

  private static final String JQUERY_NS = "jQuery";

  protected final JSEvaluateContext myContext;

  @NotNull
  protected final JSTypeProcessorWrapper myTypeProcessor;

  protected final JSTypeEvaluationHelper myHelper;

  /**
   * Matches only owners that have an explicit type element.
   */
  private static final Predicate<JSInitializerOwner> WITH_TYPE_DECLARATION_PREDICATE =
    (Predicate<JSInitializerOwner>)owner -> owner instanceof JSTypeDeclarationOwner &&
                                            ((JSTypeDeclarationOwner)owner).getTypeElement() != null;

  /**
   * @deprecated Use {@link #JSTypeEvaluator(JSEvaluateContext, JSTypeProcessor, JSTypeEvaluationHelper)}
   */
  @Deprecated
  protected JSTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor) {
    this(context, processor, JSTypeEvaluationHelper.DEFAULT);
  }

  protected JSTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor, @NotNull JSTypeEvaluationHelper helper) {
    myContext = context;
    myTypeProcessor = new JSTypeProcessorWrapper(processor);
    myHelper = helper;
  }


  /**
   * Evaluates directly under the evaluation guard, without going through the cache.
   */
  @Nullable
  public static JSType forceEvaluateType(@NotNull PsiElement target, @NotNull final JSExpression expr, @NotNull final PsiFile targetFile) {
    final JSSimpleTypeProcessor typeProcessor = new JSSimpleTypeProcessor(target);
    processWithEvaluationGuard(expr, () -> {
      doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, expr);
      return null;
    });

    return typeProcessor.getType();
  }

  public static void evaluateTypes(@NotNull JSExpression expr, @NotNull JSTypeProcessor typeProcessor) {
    evaluateExpressionOrElementTypes(expr.getContainingFile(), typeProcessor, expr);
  }

  public static void evaluateTypes(@NotNull JSExpression expr, @NotNull PsiFile targetFile, @NotNull JSTypeProcessor typeProcessor) {
    evaluateExpressionOrElementTypes(targetFile, typeProcessor, expr);
  }

  /**
   * Expressions go through the instance method evaluateTypes; all other elements go through the
   * same dispatch the cache providers use.
   */
  public static void evaluateExpressionOrElementTypes(@NotNull PsiFile targetFile, @NotNull JSTypeProcessor typeProcessor, @NotNull PsiElement element) {
    processWithEvaluationGuard(element, () -> {
      if (element instanceof JSExpression) {
        JSTypeEvaluator typeEvaluator = createEvaluator(targetFile, typeProcessor, element, false);
        typeEvaluator.evaluateTypes((JSExpression)element);
      }
      else {
        doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, element);
      }
      return null;
    });
  }

  /**
   * Expressions and destructuring containers are evaluated by kind; any other element is treated
   * as a resolve result.
   */
  private static void doEvaluateExpressionOrElementTypes(@NotNull final PsiFile targetFile, @NotNull JSTypeProcessor typeProcessor, @NotNull final PsiElement element) {
    final JSTypeEvaluator typeEvaluator = createEvaluator(targetFile, typeProcessor, element, false);
    if (element instanceof JSExpression) {
      typeEvaluator.doEvaluateTypes((JSExpression)element);
    }
    else if (element instanceof JSDestructuringContainer) {
      typeEvaluator.evaluateDestructuringContainer((JSDestructuringContainer)element);
    }
    else {
      typeEvaluator.addTypeFromResolveResult(element);
    }
  }

  private static JSTypeEvaluator createEvaluator(@NotNull final PsiFile targetFile, @NotNull JSTypeProcessor typeProcessor, @NotNull PsiElement element,
                                                 boolean contextualOverrideEvaluation) {
    final JSEvaluateContext context = new JSEvaluateContext(targetFile, contextualOverrideEvaluation);
    return createEvaluator(targetFile, typeProcessor, element, context);
  }

  @NotNull
  public static JSTypeEvaluator createEvaluator(@NotNull PsiFile targetFile, @NotNull JSTypeProcessor typeProcessor, @NotNull PsiElement element,
                                                @NotNull JSEvaluateContext context) {
    final Language fileLanguage = DialectDetector.languageOfElement(targetFile);
    // falls back to the element's dialect when the file language is not a JS dialect
    final JSTypeEvaluator evaluator = (fileLanguage instanceof JSLanguageDialect ?
                                       JSDialectSpecificHandlersFactory.forLanguage(fileLanguage) :
                                       JSDialectSpecificHandlersFactory.forElement(element)).newTypeEvaluator(context, typeProcessor);
    return evaluator;
  }

  @Nullable
  public static JSTypeEvaluationResult getExpressionType(@NotNull JSExpression expression) {
    return getElementType(expression, false);
  }

  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element) {
    return getElementType(element, false);
  }

  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element, boolean isContextual) {
    Key<SoftlyCachedValue<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>>> key;
    Function<PsiElement, JSTypeEvaluationResult> provider;
    if (isContextual) {
      key = CACHE_KEY_CONTEXTUAL_EXPRESSION_TYPE;
      provider = CACHE_PROVIDER_CONTEXTUAL_EXPRESSION_TYPE;
    }
    else {
      key = CACHE_KEY_EXPRESSION_TYPE;
      provider = CACHE_PROVIDER_EXPRESSION_TYPE;
    }
    // The provider class is part of the key, so contextual and plain evaluation of one element
    // count as separate nodes for the recursion guard.
    JSEvaluationKey node = new JSEvaluationKey(element, isContextual, provider.getClass());
    // Yields null when nothing is cached or the cached value is out of date against the PSI
    // modification tracker; the guard then computes a new value.
    final Supplier<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>> getCachedValue = () -> {
      SoftlyCachedValue<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>> prevCachedValue = element.getUserData(key);
      if (prevCachedValue != null) {
        JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult> prevValue = prevCachedValue.getUpToDateOrNull();
        if (prevValue != null) {
          return prevValue;
        }
      }
      return null;
    };
    final Consumer<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>> cacheNewValue =
      it -> element.putUserData(key, new SoftlyCachedValue<>(it, PsiModificationTracker.SERVICE.getInstance(element.getProject())));
    // Lookup, computation and storage all go through the recursion guard, which is given this
    // thread's complexity tracker.
    return ourRecursionGuard.getCachedValue(node, getComplexityTracker(), getCachedValue, cacheNewValue,
                                            p -> provider.apply(p.myElement));
  }

  @Nullable
  public static JSTypeEvaluationResult getContextualType (@NotNull JSExpression element) {
    return getElementType(element, true);
  }

  private void addTypeEvaluationResultElement(@NotNull JSTypeEvaluationResult.JSTypeEvaluationResultElement element) {
    // Read before the element's evaluation context is combined in, so the guard below works with
    // the outer expression and source.
    final JSReferenceExpression originalExpression = myContext.getProcessedExpression();
    final PsiElement originalSource = myContext.getSource();

    myContext.withCombinedContext(element.getEvaluationContext(), () -> {
      final PsiElement source = element.getSource();
      if (element.getNamespace() != null) {
        applyContextAndProcessNamespace(element.getNamespace(), myContext, source, myTypeProcessor);
      }
      else {
        final JSType guardedType = myHelper.getGuardedTypeByEvaluateContext(element.getType(), myContext, originalSource, originalExpression);
        if (guardedType != null) {
          applyContextAndProcess(guardedType, source);
        }
        else {
          // Reached only with no namespace and no guarded type, so the result has to carry a
          // source element.
          assert source != null: "result with namespace has not been handled ";
          if (element.isForUnknownElement()) {
            myTypeProcessor.setUnknownElement(source);
          }
          else {
            applyContextAndProcessResolvedElement(source);
          }
        }
      }
    });
  }

  public void addType(@Nullable JSType type, @Nullable PsiElement source) {
    addType(type, source, false);
  }

  public void addType(@Nullable JSType type, @Nullable PsiElement source, boolean skipGuard) {
    // The guard may turn the type into null, and then nothing is added; skipGuard passes the type
    // through unchanged.
    type = skipGuard ? type :  myHelper.getGuardedTypeByEvaluateContext(type, myContext, source);
    if (type == null) {
      return;
    }

    doAddType(type, source);
  }

  protected void doAddType(@NotNull final JSType type, @Nullable PsiElement source) {
    addAdditionalTypesForType(type);

    // The first handler that returns false drops the type entirely; later handlers are not asked
    // and nothing further is added.
    for (FrameworkIndexingHandler handler: FrameworkIndexingHandler.getIndexingHandlers()) {
      if (!handler.processTypeBeforeAdd(type, myContext, myTypeProcessor)) {
        return;
      }
    }

    // The undecorated type is used only for the evaluable check and the JSDoc module lookup; the
    // decorated type is what gets processed below.
    final JSType unwrappedType = JSTypeUtils.unwrapDecorations(type);

    if (addEvaluableOnlyType(unwrappedType, source)) {
      return;
    }

    Collection<PsiElement> referencedJSDocModules = CommonJSUtil.resolveJSDocCommentModules(unwrappedType, null);
    for (PsiElement module : referencedJSDocModules) {
      if (module instanceof JSFile) {
        // Only modules that resolve to a JS file are evaluated, each under the evaluation guard.
        processWithEvaluationGuard(module, () -> {
          addTypeFromExternalModuleReferenceResolveResult(module);
          return null;
        });
      }
    }

    applyContextAndProcess(type, source);
  }

  private void applyContextAndProcess(@NotNull JSType type, @Nullable PsiElement source) {
    if (type instanceof JSEvaluableType) {
      type = ((JSEvaluableType)type).substitute();
    }

    // The top pending context element is applied, and the result re-enters doAddType, which may
    // apply the next one. The element is pushed back afterwards so the stack is unchanged for the
    // caller. The unapplied type is never processed, and a null application result adds nothing.
    if (!myContext.isJSElementsToApplyEmpty()) {
      JSApplyContextElement pop = myContext.popJSElementToApply();
      JSType resultType = JSApplyContextUtil.applyContextElementToType(type, pop);

      if (resultType != null) {
        resultType = myHelper.getGuardedTypeByEvaluateContext(resultType, myContext, source);
        if (resultType != null) {
          doAddType(resultType, source);
        }
      }
      myContext.pushJSElementToApply(pop);
      return;
    }

    // Generics are resolved only once no context elements are left to apply.
    type = myHelper.getGenericTypeEvaluator().evaluateGenerics(type, myContext.getProcessedExpression(), null);

    // A non-strict context strips strictness from the type and all nested types.
    if (!myContext.isStrict() && type.getSource().isStrict()) {
      type = JSTypeUtils.copyWithStrictRecursive(type, false);
    }

    type = JSCompositeTypeImpl.optimizeTypeForSubstitute(type, myContext.getProcessedExpression());

    // A fresh object literal loses its freshness once it is the value of a variable.
    if (type instanceof JSFreshObjectLiteralType && myContext.getSource() instanceof JSVariable) {
      type = ((JSFreshObjectLiteralType)type).removeFreshness();
    }

    myTypeProcessor.process(type, myContext, source);
  }

}
