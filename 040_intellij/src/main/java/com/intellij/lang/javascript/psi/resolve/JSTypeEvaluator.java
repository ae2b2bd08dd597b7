package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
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
import com.intellij.lang.javascript.psi.util.ReentrantRecursionGuard;
import com.intellij.lang.javascript.psi.util.SoftlyCachedValue;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiUtilCore;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  private static final ThreadLocal<JSEvaluatorComplexityTracker> ourComplexityTracker =
    ThreadLocal.withInitial(JSEvaluatorComplexityTracker::new);
  private static final ReentrantRecursionGuard<JSEvaluationKey> ourRecursionGuard = new ReentrantRecursionGuard<>("js.type.evaluator");

  public static final int MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE = 20;

  /**
   * The default is 10. It can be changed with the system property named here.
   */
  private static final int MAX_MODULES_TO_EVALUATE = JSUtils.getSystemPropertySafely("idea.javascript.max.modules.to.process", 10);

  protected final JSEvaluateContext myContext;
  @NotNull
  protected final JSTypeProcessorWrapper myTypeProcessor;
  protected final JSTypeEvaluationHelper myHelper;

  /**
   * Matches owners that declare an explicit type element.
   */
  private final static Predicate<JSInitializerOwner> WITH_TYPE_DECLARATION_PREDICATE = owner -> owner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)owner).getTypeElement() != null;

  @Deprecated
  protected JSTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor) {
    this(context, processor, JSTypeEvaluationHelper.DEFAULT);
  }

  protected JSTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor, @NotNull JSTypeEvaluationHelper helper) {
    myContext = context;
    myTypeProcessor = new JSTypeProcessorWrapper(processor);
    myHelper = helper;
  }

  @Nullable
  public static JSType forceEvaluateType(@NotNull PsiElement target, @NotNull final JSExpression expr, @NotNull final PsiFile targetFile) {
    JSSimpleTypeProcessor typeProcessor = new JSSimpleTypeProcessor(target);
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

  public static void evaluateExpressionOrElementTypes(@NotNull final PsiFile targetFile,
                                                      @NotNull final JSTypeProcessor typeProcessor,
                                                      @NotNull final PsiElement element) {
    processWithEvaluationGuard(element, () -> {
      if (element instanceof JSExpression) {
        // Expressions go through the evaluator's public entry point. Other elements go through the
        // direct path below.
        JSTypeEvaluator typeEvaluator = createEvaluator(targetFile, typeProcessor, element, false);
        typeEvaluator.evaluateTypes((JSExpression)element);
      } else {
        doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, element);
      }
      return null;
    });
  }

  private static void doEvaluateExpressionOrElementTypes(@NotNull PsiFile targetFile, @NotNull JSTypeProcessor typeProcessor, @NotNull PsiElement element) {
    JSTypeEvaluator typeEvaluator = createEvaluator(targetFile, typeProcessor, element, false);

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

  private static JSTypeEvaluator createEvaluator(@NotNull PsiFile targetFile,
                                                 @NotNull JSTypeProcessor typeProcessor,
                                                 @NotNull PsiElement element, boolean contextualOverrideEvaluation) {
    final JSEvaluateContext context = new JSEvaluateContext(targetFile, contextualOverrideEvaluation);
    return createEvaluator(targetFile, typeProcessor, element, context);
  }

  @NotNull
  public static JSTypeEvaluator createEvaluator(@NotNull PsiFile targetFile,
                                                @NotNull final JSTypeProcessor typeProcessor,
                                                @NotNull final PsiElement element,
                                                @NotNull final JSEvaluateContext context) {
    Language fileLanguage = DialectDetector.languageOfElement(targetFile);
    // The dialect of the target file wins when it is a JS dialect. Otherwise the handlers come
    // from the element's own language.
    JSTypeEvaluator evaluator = (fileLanguage instanceof JSLanguageDialect
                                 ? JSDialectSpecificHandlersFactory.forLanguage(fileLanguage)
                                 : JSDialectSpecificHandlersFactory.forElement(element)).newTypeEvaluator(context, typeProcessor);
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
    Key<SoftlyCachedValue<JSTypeEvaluationResult>> key;
    Function<PsiElement, JSTypeEvaluationResult> provider;
    if (isContextual) {
      key = CACHE_KEY_CONTEXTUAL_EXPRESSION_TYPE;
      provider = CACHE_PROVIDER_CONTEXTUAL_EXPRESSION_TYPE;
    }
    else {
      key = CACHE_KEY_EXPRESSION_TYPE;
      provider = CACHE_PROVIDER_EXPRESSION_TYPE;
    }

    // The key includes the provider class, so plain and contextual evaluation of the same element
    // are tracked as separate nodes by the recursion guard.
    JSEvaluationKey node = new JSEvaluationKey(element, isContextual, provider.getClass());

    // A cached value counts only while the PSI modification count is unchanged. A stale or
    // collected value yields null and leads to a fresh computation.
    SoftlyCachedValue<JSTypeEvaluationResult> prevCachedValue = element.getUserData(key);
    if (prevCachedValue != null) {
      JSTypeEvaluationResult prevValue = prevCachedValue.getUpToDateOrNull();
      if (prevValue != null) return prevValue;
    }
    Consumer<JSTypeEvaluationResult> cacheNewValue = 
      it -> element.putUserData(key, new SoftlyCachedValue<>(it, PsiModificationTracker.SERVICE.getInstance(element.getProject())));
    // The new value is stored only through cacheNewValue, under the key chosen above. Plain and
    // contextual results never overwrite each other.
    return ourRecursionGuard.computeAndCache(node, cacheNewValue, p -> provider.apply(p.myElement));
  }

  @Nullable
  public static JSTypeEvaluationResult getContextualType(@NotNull JSExpression element) {
    return getElementType(element, true);
  }

  private static final String JQUERY_NS = "jQuery";

  private static final Key<SoftlyCachedValue<JSTypeEvaluationResult>> CACHE_KEY_EXPRESSION_TYPE =
    Key.create("js.evaluator.expression.type");
  private static final Key<SoftlyCachedValue<JSTypeEvaluationResult>> CACHE_KEY_CONTEXTUAL_EXPRESSION_TYPE =
    Key.create("js.contextual.evaluator.expression.type");

  private static final Function<PsiElement, JSTypeEvaluationResult> CACHE_PROVIDER_EXPRESSION_TYPE = param -> {
    final JSTypeEvaluationProcessor typeProcessor = new JSTypeEvaluationResultProcessor();
    final PsiFile psiFile = param.getContainingFile();
    doEvaluateExpressionOrElementTypes(psiFile, typeProcessor, param);
    return typeProcessor.getResult();
  };

  private static final Function<PsiElement, JSTypeEvaluationResult> CACHE_PROVIDER_CONTEXTUAL_EXPRESSION_TYPE = param -> {
    final JSTypeEvaluationProcessor typeProcessor = new JSTypeEvaluationResultProcessor();
    // Only expressions are evaluated here. Any other element returns the result of a processor
    // that was given no types.
    final JSTypeEvaluator typeEvaluator = createEvaluator(param.getContainingFile(), typeProcessor, param, true);
    if (param instanceof JSExpression) {
      typeEvaluator.doEvaluateTypes((JSExpression)param);
    }
    return typeProcessor.getResult();
  };

  private void addTypeEvaluationResultElement(@NotNull JSTypeEvaluationResult.JSTypeEvaluationResultElement element) {
    // These are read before switching to the combined context, so the guard below judges the type
    // against the outer expression and source.
    final JSReferenceExpression originalExpression = myContext.getProcessedExpression();
    final PsiElement originalSource = myContext.getSource();
    myContext.withCombinedContext(element.getEvaluationContext(), () -> {
      final PsiElement source = element.getSource();
      if (element.getNamespace() != null) {
        JSTypeEvaluator.applyContextAndProcessNamespace(element.getNamespace(), myContext, source, myTypeProcessor);
      }
      else {
        JSType guardedType = myHelper.getGuardedTypeByEvaluateContext(element.getType(), myContext, originalSource, originalExpression);
        if (guardedType != null) {
          applyContextAndProcess(guardedType, source);
        }
        else {
          // Without a namespace or a guarded type, the element must name a source to report as
          // unknown or resolved.
          assert source != null;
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

  public void addType(@Nullable JSType type, @Nullable final PsiElement source) {
    addType(type, source, false);
  }

  public void addType(@Nullable JSType type, @Nullable final PsiElement source, boolean skipGuard) {
    // With skipGuard the type is passed on without narrowing by the evaluate context. Otherwise a
    // type that the guard rejects is dropped.
    type = skipGuard ? type : myHelper.getGuardedTypeByEvaluateContext(type, myContext, source);

    if (type == null) return;

    doAddType(type, source);
  }

  protected void doAddType(@NotNull JSType type, @Nullable PsiElement source) {
    JSType unwrappedType = JSTypeUtils.unwrapDecorations(type);

    // When the type is fully handled as evaluable-only, no modules or context are applied.
    if (addEvaluableOnlyType(unwrappedType, source)) return;

    Collection<PsiElement> referencedJSDocModules = CommonJSUtil.resolveJSDocCommentModules(unwrappedType, null);

    // Only modules that resolve to JS files are followed. Each one runs under the evaluation guard
    // keyed by that module.
    for (PsiElement module : referencedJSDocModules) {
      if (module instanceof JSFile) {
        processWithEvaluationGuard(module, () -> {
          addTypeFromExternalModuleReferenceResolveResult(module);
          return null;
        });
      }
    }

    // The type is passed on as given, with its decorations, and not as the unwrapped type.
    applyContextAndProcess(type, source);
  }

  private void applyContextAndProcess(@NotNull JSType type, @Nullable PsiElement source) {
    // Evaluable types are substituted before any context element is applied to them.
    if (type instanceof JSEvaluableType) {
      type = type.substitute();
    }
    // Each apply-context element is popped, applied, and the result is sent back through doAddType
    // so the remaining elements apply in turn. The stack is empty only at the innermost call. The
    // element is pushed back afterwards, so the stack is unchanged for the next type. A null
    // result from applying an element drops the type.
    if (!myContext.isJSElementsToApplyEmpty()) {
      JSApplyContextElement pop = myContext.popJSElementToApply();
      JSType resultType = JSApplyContextUtil.applyContextElementToType(type, pop);
      if (resultType != null) {
        resultType = myHelper.getGuardedTypeByEvaluateContext(resultType, myContext, source);

        doAddType(resultType, source);
      }
      myContext.pushJSElementToApply(pop);
    }
    else {
      type = myHelper.getGenericTypeEvaluator().evaluateGenerics(type, myContext.getProcessedExpression(), null);
      // A non-strict context gets a non-strict copy of a strict type, all the way down.
      if (!myContext.isStrict() && type.getSource().isStrict()) { // strict mode should be preserved
        type = JSTypeUtils.copyWithStrictRecursive(type, false);
      }

      type = JSCompositeTypeImpl.optimizeTypeForSubstitute(type, myContext.getProcessedExpression());

      // A fresh object literal loses its freshness once it is the value of a variable. Other
      // sources keep the fresh type.
      if (type instanceof JSFreshObjectLiteralType && myContext.getSource() instanceof JSVariable) {
        type = ((JSFreshObjectLiteralType)type).removeFreshness();
      }

      myTypeProcessor.process(type, myContext, source);
    }
  }
}
