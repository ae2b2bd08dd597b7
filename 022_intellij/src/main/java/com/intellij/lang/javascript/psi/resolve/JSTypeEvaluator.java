package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyIndexedAccessElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyStaticContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSUnwrapPromiseTypeElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMergedTypeImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.JSApplyNewType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSReferenceType;
import com.intellij.lang.javascript.psi.types.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.JSThisType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  /**
   * Used as a source meaning the type was given explicitly. It is never taken as the element for
   * type guards.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  private static final ThreadLocal<JSRecursionGuard> recursionGuardHolder = new ThreadLocal<>();

  public static final int MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE = 20;
  private static final int MAX_MODULES_TO_EVALUATE =
    JSUtils.getSystemPropertySafely("idea.javascript.max.modules.to.process", 10);

  private static final Key<ParameterizedCachedValue<JSTypeEvaluationResult, PsiElement>> CACHE_KEY_EXPRESSION_TYPE =
    Key.create("js.evaluator.expression.type");

  private static final ParameterizedCachedValueProvider<JSTypeEvaluationResult, PsiElement> CACHE_PROVIDER_EXPRESSION_TYPE =
    psiElement -> createExpressionTypeResult(psiElement);

  private static final String JQUERY_NS = "jQuery";

  protected final JSEvaluateContext myContext;
  protected final JSTypeProcessor myTypeProcessor;

  protected JSTypeEvaluator(final JSEvaluateContext context, JSTypeProcessor processor) {
    myContext = context;
    myTypeProcessor = processor;
  }

  @Nullable
  public static JSType forceEvaluateType(@NotNull final PsiElement target, @NotNull JSExpression expr, @NotNull final PsiFile targetFile) {
    JSTypeEvaluationProcessor typeProcessor = new JSTypeFromResolveResultProcessor(new JSSimpleTypeProcessor(target));

    evaluateTypes(expr, targetFile, typeProcessor, JSEvaluateContext.JSEvaluationPlace.FORCE_EVALUATE_TYPE);

    JSTypeEvaluationResult result = typeProcessor.getResult();
    return result != null ? result.getType() : null;
  }

  public static void evaluateTypes(@NotNull final JSExpression expr, @NotNull JSTypeProcessor typeProcessor) {
    evaluateTypes(expr, expr.getContainingFile(), typeProcessor, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
  }

  public static void evaluateTypes(@NotNull final JSExpression expr, @NotNull PsiFile targetFile, @NotNull final JSTypeProcessor typeProcessor) {
    evaluateTypes(expr, targetFile, typeProcessor, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
  }

  public static void evaluateTypes(@NotNull final JSExpression expr, @NotNull PsiFile targetFile, @NotNull final JSTypeProcessor typeProcessor, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    evaluateExpressionOrElementTypes(targetFile, typeProcessor, expr, place);
  }

  public static void evaluateExpressionOrElementTypes(@NotNull PsiFile targetFile,
                                                      @NotNull JSTypeProcessor typeProcessor,
                                                      @NotNull final PsiElement element,
                                                      @NotNull final JSEvaluateContext.JSEvaluationPlace place) {
    // Only resolve processors run under the evaluation guard. Other processors are evaluated
    // directly.
    if (typeProcessor instanceof ResolveProcessor) {
      processWithEvaluationGuard(element, place, el -> doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, el, place));
    } else {
      doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, element, place);
    }
  }

  private static void doEvaluateExpressionOrElementTypes(@NotNull PsiFile targetFile,
                                                         @NotNull JSTypeProcessor typeProcessor,
                                                         @NotNull PsiElement element, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    final JSTypeEvaluator typeEvaluator = JSDialectSpecificHandlersFactory.forElement(targetFile)
      .newTypeEvaluator(new JSEvaluateContext(targetFile), typeProcessor);
    if (element instanceof JSExpression) {
      // Resolve processors evaluate without the cache. Other processors use the cached expression
      // type.
      if (typeEvaluator.myTypeProcessor instanceof ResolveProcessor) {
        typeEvaluator.doEvaluateTypes((JSExpression)element, place);
      } else {
        typeEvaluator.evaluateCachedTypes((JSExpression)element);
      }
    } else if (element instanceof JSDestructuringContainer) {
      typeEvaluator.evaluateDestructuringContainer(((JSDestructuringContainer)element));
    } else {
      typeEvaluator.addTypeFromResolveResult(element);
    }
  }


  @Nullable
  public static JSTypeEvaluationResult getExpressionType(@NotNull final JSExpression expression) {
    return getElementType(expression);
  }

  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull final PsiElement element) {
    return getElementType(element, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
  }

  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull final PsiElement element, @NotNull final JSEvaluateContext.JSEvaluationPlace place) {
    // When the guard would refuse this element and place, null is returned and the cache is never
    // touched.
    if (!canProcessWithEvaluationGuard(element, place)) {
      return null;
    }
    Ref<JSTypeEvaluationResult> result = Ref.create();
    processWithEvaluationGuard(element, place, el -> {
      // The result is cached per element under CACHE_KEY_EXPRESSION_TYPE, and the element itself
      // is the provider's parameter.
      result.set(CachedValuesManager.getManager(element.getProject()).getParameterizedCachedValue(element, CACHE_KEY_EXPRESSION_TYPE, CACHE_PROVIDER_EXPRESSION_TYPE, false, element));
    });
    return result.get();
  }

  private void addTypeEvaluationResultElement(@NotNull JSTypeEvaluationResult.JSTypeEvaluationResultElement resultElement) {
    JSType originalType = resultElement.getType();
    final JSNamespace namespace = resultElement.getNamespace();
    final PsiElement source = resultElement.getSource();

    // Runs with the result element's evaluation context combined into this one. The type is tried
    // first, then the namespace, then the source element.
    myContext.withCombinedContext(resultElement.getEvaluationContext(), () -> {
      JSType type = getGuardedTypeByEvaluateContext(originalType, myContext, source);
      if (type != null) {
        applyContextAndProcess(type, myContext, source, myTypeProcessor);
      }
      else if (namespace != null) {
        applyContextAndProcessNamespace(namespace, myContext, source, myTypeProcessor);
      }
      else {
        // With neither a type nor a namespace, the source element is required.
        assert source != null;
        applyContextAndProcessResolvedElement(source);
      }
    });
  }

  public void addType(@Nullable JSType _type, @Nullable PsiElement source) {
    _type = getGuardedTypeByEvaluateContext(_type, myContext, source);
    if (_type == null) {
      return;
    }

    // A non-strict type marks only its own processing as guessed. The previous flag is restored so
    // later types are not affected.
    boolean wasGuessed = myContext.isTypeGuessed();

    if (!_type.isSourceStrict()) {
      myContext.setTypeIsGuessed(true);
    }
    doAddType(_type, source);

    myContext.setTypeIsGuessed(wasGuessed);
  }

  @Nullable
  public static JSType getGuardedTypeByEvaluateContext(@Nullable JSType type, @NotNull JSEvaluateContext context, @Nullable PsiElement source) {

    PsiElement resolvedElement = context.getSource();
    // The context's own source wins over the passed source. The explicit-type marker and invalid
    // elements are never used as the guarded element.
    if (resolvedElement == null && source != null && source != EXPLICIT_TYPE_MARKER_ELEMENT && source.isValid()) {
      resolvedElement = source;
    }

    if (resolvedElement != null) {
      JSReferenceExpression expression = context.getProcessedExpression();

      // Type guards narrow only the referenced value itself. They apply only when nothing is still
      // pending to be called, indexed or destructured, and only in TypeScript or when AST access
      // is allowed.
      if (expression != null &&
          (DialectDetector.isTypeScript(expression) || context.isAstAccessAllowed()) &&
          context.isJSElementsToApplyEmpty()
         ) {

        PsiElement namedCandidate = resolvedElement;
        // A merged implicit element is replaced by its explicit element when it has one. The
        // original element is still passed as the last argument.
        if (resolvedElement instanceof TypeScriptMergedTypeImplicitElement) {
          namedCandidate = ObjectUtils.coalesce(
            ((TypeScriptMergedTypeImplicitElement) resolvedElement).getExplicitElement(),
            resolvedElement
          );
        }
        JSType guardType = getTypeFromTypeGuard(
          namedCandidate,
          expression, type, resolvedElement
        );

        // With no guard type, the unguarded type is kept.
        return guardType == null ? type : guardType;
      }
    }
    return type;
  }

  private void doAddType(@NotNull JSType type, @Nullable PsiElement source) {
    // Dispatch uses the undecorated type, but the fall-through at the end still processes the
    // original decorated type.
    final JSType unwrappedType = JSTypeUtils.unwrapDecorations(type);
    if (unwrappedType instanceof JSRequireCallExpressionType) {
      final String referencedModule = ((JSRequireCallExpressionType)unwrappedType).getReferencedModule();
      final PsiFile scope = ((JSRequireCallExpressionType)unwrappedType).getScope();
      if (scope != null) {
        final Collection<PsiElement> elements = JSFileReferencesUtil.resolveModuleReference(scope, referencedModule);
        // If the module resolves to nothing, the require type itself is processed by the generic
        // path below.
        if (!elements.isEmpty()) {
          for (PsiElement element : elements) {
            processWithEvaluationGuard(element, JSEvaluateContext.JSEvaluationPlace.EXTERNAL_MODULE_FROM_TYPE, externalModule ->
              addTypeFromExternalModuleReferenceResolveResult(externalModule));
          }
          return;
        }
      }
    }
    else if (unwrappedType instanceof JSApplyCallType) {
      final JSType baseType = ((JSApplyCallType)unwrappedType).getBaseType();
      // The base type is processed as if called. The pushed empty call element makes the return
      // type the result.
      myContext.processWithJSElementToApply(JSApplyCallElement.EMPTY, () -> {
        addType(baseType, source);
      });
      return;
    }
    else if (unwrappedType instanceof JSApplyNewType) {
      final JSType baseType = ((JSApplyNewType)unwrappedType).getBaseType();
      // The base type is processed as if constructed, so the instance side is the result.
      myContext.processWithJSElementToApply(JSApplyInstanceContextElement.INSTANCE, () -> {
        addType(baseType, source);
      });
      return;
    }
    else if (unwrappedType instanceof JSReferenceType) {
      final PsiElement sourceElement = unwrappedType.getSource().getSourceElement();

      // case for self namespace references
      if (sourceElement != null) {
        final String referencedName = ((JSReferenceType)unwrappedType).getReferencedName();
        final PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(referencedName, sourceElement);

        final boolean addedFromResolveResult;
        if (localResolve instanceof JSNamedElement) {
          // The processItem result is negated: a false return counts as having added the type from
          // the local resolve.
          addedFromResolveResult = !processItem(sourceElement, JSEvaluateContext.JSEvaluationPlace.TYPEOF_TYPE, resolveResult ->
            addTypeFromResolveResult(localResolve));
        } else {
          addedFromResolveResult = false;
        }

        if (!addedFromResolveResult) {
          JSNamespace namespace = null;

          if (localResolve instanceof JSElementBase) {
            namespace = JSNamedTypeFactory.buildProvidedNamespace((JSElementBase)localResolve, false);
          }

          // fallback if there is no exports from a file
          if (namespace == null) {
            namespace = JSNamedTypeFactory.createNamespace(
              JSQualifiedNameImpl.create(referencedName, null),
              JSContext.STATIC,
              sourceElement,
              false,
              true,
              false
            );
          }

          addNamespace(namespace, sourceElement);
        }

        // Returns only when the reference type has a source element. Otherwise it falls through to
        // the generic path.
        return;
      }
    } else if (unwrappedType instanceof JSThisType) {
      JSReferenceExpression _processedExpression = myContext.getProcessedExpression();

      if (_processedExpression != null) {
        JSExpression qualifier = _processedExpression.getQualifier();
        // An unqualified this becomes a static namespace for the this-type's source. A qualified
        // one evaluates the qualifier's type instead.
        if (qualifier == null) {
          addType(JSNamedTypeFactory.createNamespace(null, unwrappedType.getSource(), JSTypeContext.STATIC, false, false), source);
        } else {
          evaluateCachedTypes(qualifier);
        }
        // Returns only when there is a processed expression. Otherwise the this-type goes through
        // the generic path.
        return;
      }
    }

    // JSDoc module references are evaluated in addition to the type itself, not instead of it.
    final Collection<PsiElement> referencedJSDocModules = CommonJSUtil.resolveJSDocCommentModules(unwrappedType, null);
    for (PsiElement module : referencedJSDocModules) {
      if (module instanceof JSFile) {
        processWithEvaluationGuard(module, JSEvaluateContext.JSEvaluationPlace.EXTERNAL_MODULE_FROM_TYPE, m ->
          addTypeFromExternalModuleReferenceResolveResult(m));
      }
    }
    applyContextAndProcess(type, myContext, source, myTypeProcessor);
  }

  public static void applyContextAndProcess(
    @NotNull JSType _type,
    @NotNull JSEvaluateContext context,
    @Nullable PsiElement source,
    @NotNull JSTypeProcessor processor
  ) {
    // Evaluable types are substituted before generics are evaluated against the processed
    // expression.
    if (_type instanceof JSEvaluableType) {
      _type = _type.substitute();
    }

    _type = JSDialectSpecificHandlersFactory.forElement(context.getProcessedExpression())
      .getGenericTypeEvaluator().evaluateGenerics(_type, context.getProcessedExpression(), null);

    // first we need to process "awaiting" elements
    if (!context.isJSElementsToApplyEmpty()) {
      JSApplyContextElement pop = context.popJSElementToApply();
      if (pop instanceof JSApplyCallElement) {
        JSType returnType = JSTypeUtils.tryGetReturnType(_type, (JSApplyCallElement) pop);
        if (returnType == null) {
          JSExpression expression = ((JSApplyCallElement)pop).getMethodExpression();
          // With no known return type, a strict, non-any TypeScript type with a call expression
          // yields never. Everything else yields any.
          returnType = ! (_type instanceof JSAnyType) && _type.isSourceStrict() && _type.isTypeScript() && expression != null ?
            new TypeScriptNeverJSTypeImpl(expression) :
            JSAnyType.get(expression, false);
        }

        // The return type does not come from the original element, so no source is passed on.
        applyContextAndProcess(returnType, context, null, processor);
      }
      else if (pop instanceof JSApplyPropertyElement) {
        JSApplyContextUtil.processDestructuringProperty((JSApplyPropertyElement)pop, _type, (newType, element) -> {
          applyContextAndProcess(getGuardedTypeByEvaluateContext(newType, context, source), context, element, processor);
        });
      }
      else if (pop instanceof JSApplyIndexedAccessElement) {
        JSApplyContextUtil.processDestructuringArray((JSApplyIndexedAccessElement)pop, _type, (elementType) -> {
          applyContextAndProcess(elementType, context, null, processor);
        });
      }
      else if (pop instanceof JSApplyInstanceContextElement) {
        final JSNewExpression newExpression = ((JSApplyInstanceContextElement)pop).getNewExpression();
        boolean processed = false;

        if (newExpression != null) {
          JSType returnType = JSTypeUtils.tryGetReturnType(_type, (JSApplyInstanceContextElement)pop);
          if (returnType != null) {
            processed = true;
            // An explicit void return from a constructor still counts as processed, so nothing is
            // reported and no instance conversion happens.
            if (!(returnType instanceof JSVoidType)) {
              applyContextAndProcess(returnType, context, source, processor);
            }
          }
        }

        // Without a usable construct return type, a named type is switched to its instance side. A
        // type already in instance context produces nothing here.
        if (!processed && _type instanceof JSNamedType && ((JSNamedType) _type).isStaticOrInstance() != JSContext.INSTANCE) {
          _type = ((JSNamedType)_type).copyWithJSContext(JSContext.INSTANCE);

          applyContextAndProcess(_type, context, source, processor);
        }
      }
      else if (pop instanceof JSApplyStaticContextElement) {
        // Only a named type that is not already static is re-emitted. Anything else produces
        // nothing for this element.
        if (_type instanceof JSNamedType && ((JSNamedType) _type).isStaticOrInstance() != JSContext.STATIC) {
          _type = ((JSNamedType)_type).copyWithJSContext(JSContext.STATIC);

          applyContextAndProcess(_type, context, source, processor);
        }
      }
      else if (pop instanceof JSUnwrapPromiseTypeElement) {
        // Types that are not promises produce nothing when a promise unwrap is pending.
        final JSType unwrapped = JSTypeUtils.getPromiseComponentTypeOrNull(_type);
        if (unwrapped != null) {
          applyContextAndProcess(unwrapped, context, source, processor);
        }
      }

      context.pushJSElementToApply(pop);
      return;
    }

    JSType type;

    // Inside a guessed evaluation, strict types are copied as non-strict so the guess does not
    // look certain to the processor.
    if (context.isTypeGuessed() && _type.getSource().isStrict()) {
      type = JSTypeUtils.copyWithStrictRecursive(_type, false);
    } else {
      type = _type;
    }

    type = JSCompositeTypeImpl.optimizeTypeForSubstitute(type, context.getProcessedExpression());

    // A fresh object literal assigned to a variable loses its freshness, so the variable's type is
    // not treated as a fresh literal.
    if (type instanceof JSFreshObjectLiteralType && context.getSource() instanceof JSVariable) {
      type = ((JSFreshObjectLiteralType)type).removeFreshness();
    }
    processor.process(
      type, context, source
    );
  }

}
