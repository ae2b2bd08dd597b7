package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext.JSEvaluationPlace;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMergedTypeImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSThisType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyNewType;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.evaluable.JSQualifiedReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReturnedExpressionType;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.lang.javascript.psi.resolve.JSEvaluateContext.JSEvaluationPlace.DEFAULT;
import static com.intellij.lang.javascript.psi.resolve.JSEvaluateContext.JSEvaluationPlace.FORCE_EVALUATE_TYPE;

public class JSTypeEvaluator {

  /**
   * Stands for an explicit type. It is never taken as the source for a type guard.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  private static final ThreadLocal<JSRecursionGuard> recursionGuardHolder = new ThreadLocal<>();

  /**
   * Resolve result limit
   */
  public static final int MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE = 20;

  /**
   * Read once when the class loads, with a default of 10.
   */
  private static final int MAX_MODULES_TO_EVALUATE = JSUtils.getSystemPropertySafely("idea.javascript.max.modules.to.process",
                                                                                     10);

  private static final Key<ParameterizedCachedValue<JSTypeEvaluationResult, PsiElement>>
    CACHE_KEY_EXPRESSION_TYPE = Key.create("js.evaluator.expression.type");

  private static final ParameterizedCachedValueProvider<JSTypeEvaluationResult, PsiElement>
    CACHE_PROVIDER_EXPRESSION_TYPE = JSTypeEvaluator::createExpressionTypeResult;

  private static final String JQUERY_NS = "jQuery";

  protected final JSEvaluateContext myContext;
  protected final JSTypeProcessor myTypeProcessor;

  protected JSTypeEvaluator(JSEvaluateContext context, JSTypeProcessor processor) {
    myContext = context;
    myTypeProcessor = processor;
  }

  @Nullable
  public static JSType forceEvaluateType(@NotNull PsiElement target, @NotNull JSExpression expr, @NotNull PsiFile targetFile) {
    // Types come from resolve results and are evaluated with FORCE_EVALUATE_TYPE. The method
    // returns null when nothing was found.
    JSTypeEvaluationProcessor typeProcessor = new JSTypeFromResolveResultProcessor(new JSSimpleTypeProcessor(target));

    evaluateTypes(expr, targetFile, typeProcessor, FORCE_EVALUATE_TYPE);

    JSTypeEvaluationResult result = typeProcessor.getResult();
    return result != null ? result.getType() : null;
  }

  public static void evaluateTypes(@NotNull JSExpression expr, @NotNull JSTypeProcessor typeProcessor) {
    evaluateTypes(expr, expr.getContainingFile(), typeProcessor, DEFAULT);
  }

  public static void evaluateTypes(@NotNull JSExpression expr, @NotNull PsiFile targetFile, @NotNull JSTypeProcessor typeProcessor) {
    evaluateTypes(expr, targetFile, typeProcessor, DEFAULT);
  }

  public static void evaluateTypes(@NotNull JSExpression expr,
                                   @NotNull PsiFile targetFile,
                                   @NotNull JSTypeProcessor typeProcessor,
                                   @NotNull JSEvaluationPlace place) {
    evaluateExpressionOrElementTypes(targetFile, typeProcessor, expr, place);
  }

  public static void evaluateExpressionOrElementTypes(@NotNull PsiFile targetFile,
                                                      @NotNull JSTypeProcessor typeProcessor,
                                                      @NotNull PsiElement element,
                                                      @NotNull JSEvaluationPlace place) {
    // Only resolve processors run under the evaluation guard. Other processors evaluate directly.
    if (typeProcessor instanceof ResolveProcessor) {
      processWithEvaluationGuard(
        element,
        place,
        el -> doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, el, place)
      );
    }
    else {
      doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, element, place);
    }
  }

  private static void doEvaluateExpressionOrElementTypes(@NotNull PsiFile targetFile,
                                                         @NotNull JSTypeProcessor typeProcessor,
                                                         @NotNull PsiElement element,
                                                         @NotNull JSEvaluationPlace place) {
    JSTypeEvaluator typeEvaluator = JSDialectSpecificHandlersFactory.forElement(targetFile)
      .newTypeEvaluator(new JSEvaluateContext(targetFile), typeProcessor);

    // The recursion guard is kept per thread, and complexity is reset for each top-level
    // evaluation.
    runWithRecursionGuard(recursionGuard -> {
      typeEvaluator.getComplexityTracker().resetComplexity(() -> {
        if (element instanceof JSExpression) {
          // Resolve processors evaluate afresh, while other processors go through the cached
          // expression types.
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
      });

      return true;
    });
  }

  @Nullable
  public static JSTypeEvaluationResult getExpressionType(@NotNull JSExpression expression) {
    return getElementType(expression);
  }

  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element) {
    return getElementType(element, JSEvaluationPlace.DEFAULT);
  }

   @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element, @NotNull JSEvaluationPlace place) {
     // Returns null when the guard refuses this element and place. Otherwise the result is cached
     // on the element under CACHE_KEY_EXPRESSION_TYPE and recomputed by
     // createExpressionTypeResult.
     if (!JSTypeEvaluator.canProcessWithEvaluationGuard(element, place)) {
       return null;
     }

     Ref<JSTypeEvaluationResult> result = Ref.create();

     processWithEvaluationGuard(element, place, el -> {
       result.set(
         CachedValuesManager.getManager(element.getProject())
           .getParameterizedCachedValue(
             element,
             CACHE_KEY_EXPRESSION_TYPE,
             CACHE_PROVIDER_EXPRESSION_TYPE,
             false,
             element
           )
       );
     });

     // Stays null if the guarded block did not run.
     return result.get();
   }

  private void addTypeEvaluationResultElement(@NotNull JSTypeEvaluationResult.JSTypeEvaluationResultElement element) {
    JSType originalType = element.getType();
    JSNamespace namespace = element.getNamespace();
    PsiElement source = element.getSource();

    myContext.withCombinedContext(element.getEvaluationContext(), () -> {
      JSType type = getGuardedTypeByEvaluateContext(originalType, myContext, source);

      // A resolved type is preferred, unless a namespace exists and the type is any; then the
      // namespace is used. With neither, the source must be non-null.
      if (type != null && (namespace == null || !(type instanceof JSAnyType))) {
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

  public void addType(@Nullable JSType type,
                      @Nullable PsiElement source) {
    addType(type, source, false);
  }

  public void addType(@Nullable JSType type,
                      @Nullable PsiElement source, boolean skipGuard) {
    type = skipGuard ? type : getGuardedTypeByEvaluateContext(type, myContext, source);
    if (type == null) return;

    // A non-strict source marks the type as guessed only while it is added. The previous flag is
    // put back afterwards, so nested additions do not leak the mark to later ones.
    boolean wasGuessed = myContext.isTypeGuessed();
    if (!type.isSourceStrict()){
      myContext.setTypeIsGuessed(true);
    }
    doAddType(type, source);
    myContext.setTypeIsGuessed(wasGuessed);
  }

  @Nullable
  public static JSType getGuardedTypeByEvaluateContext(@Nullable JSType type,
                                                       @NotNull JSEvaluateContext context,
                                                       @Nullable PsiElement source) {
    // The context's own source wins. The passed source is used only when it is a valid element and
    // not the explicit-type marker.
    PsiElement resolvedElement = context.getSource();
    if (resolvedElement == null &&
        source != null &&
        source != EXPLICIT_TYPE_MARKER_ELEMENT &&
        source.isValid()) {
      resolvedElement = source;
    }

    if (resolvedElement != null) {
      JSReferenceExpression expression = context.getProcessedExpression();
      if (expression != null &&
          (DialectDetector.isTypeScript(expression) || context.isAstAccessAllowed()) &&
          context.isJSElementsToApplyEmpty()) {
        PsiElement namedCandidate = resolvedElement;
        if (resolvedElement instanceof TypeScriptMergedTypeImplicitElement) {
          namedCandidate = ObjectUtils.coalesce(((TypeScriptMergedTypeImplicitElement)resolvedElement).getExplicitElement(),
                                                resolvedElement);
        }

        JSType guardType = getTypeFromTypeGuard(namedCandidate, expression, type, resolvedElement);
        return guardType == null ? type : guardType;
      }
    }

    return type;
  }

  private void doAddType(@NotNull JSType type, @Nullable PsiElement source) {
    JSType unwrappedType = JSTypeUtils.unwrapDecorations(type);

    if (addEvaluableOnlyType(unwrappedType, source)) {
      return;
    }

    // A this-type is not passed on itself. Without a qualifier it becomes a static namespace with
    // no name. With a qualifier, the qualifier's cached types are evaluated instead.
    if (unwrappedType instanceof JSThisType) {
      JSReferenceExpression processedExpression = myContext.getProcessedExpression();

      if (processedExpression != null) {
        JSExpression qualifier = processedExpression.getQualifier();

        if (qualifier == null) {
          addType(
            JSNamedTypeFactory.createNamespace(
              null,
              unwrappedType.getSource(),
              JSTypeContext.STATIC,
              false,
              false
            ),
            source
          );
        }
        else {
          evaluateCachedTypes(qualifier);
        }

        return;
      }
    }

    // Only resolved JS files are evaluated as modules, each under the evaluation guard. The type
    // itself is still processed afterwards.
    Collection<PsiElement> referencedJSDocModules = CommonJSUtil.resolveJSDocCommentModules(unwrappedType, null);
    for (PsiElement module : referencedJSDocModules) {
      if (!(module instanceof JSFile)) continue;
      processWithEvaluationGuard(
        module,
        JSEvaluationPlace.EXTERNAL_MODULE_FROM_TYPE,
        m -> addTypeFromExternalModuleReferenceResolveResult(m)
      );
    }

    // The original type, with its decorations, is passed on, not the unwrapped one.
    applyContextAndProcess(type, myContext, source, myTypeProcessor);
  }

  private boolean addEvaluableOnlyType(@NotNull JSType type, @Nullable PsiElement source) {
    if (type instanceof JSRequireCallExpressionType) {
      String referencedModule = ((JSRequireCallExpressionType)type).getReferencedModule();
      PsiFile scope = ((JSRequireCallExpressionType)type).getScope();

      if (scope != null) {
        Collection<PsiElement> elements = JSFileReferencesUtil.resolveModuleReference(scope, referencedModule);

        if (!elements.isEmpty()) {
          for (PsiElement element : elements) {
            evaluateWithComplexityCheck(
              element,
              JSEvaluationPlace.EXTERNAL_MODULE_FROM_TYPE,
              module -> addTypeFromExternalModuleReferenceResolveResult(module)
            );
          }

          return true;
        }
      }
    }
    else if (type instanceof JSApplyNewType) {
      JSType baseType = ((JSApplyNewType)type).getBaseType();
      // The base type is evaluated with an instance context queued, so a construction yields an
      // instance of the base type.
      myContext.processWithJSElementToApply(
        new JSApplyInstanceContextElement((JSCallItem)type),
        () -> addType(baseType, source)
      );
      return true;
    }
    else if (type instanceof JSApplyCallType) {
      getComplexityTracker().accumulateComplexity(() -> {
        JSType baseType = ((JSApplyCallType)type).getBaseType();
        // An evaluable-only base is substituted first, so the return type is taken from a concrete
        // function type. The work counts toward the current complexity.
        JSType substitute = baseType instanceof JSEvaluableOnlyType ? baseType.substitute() : baseType;
        addReturnType(substitute, ((JSApplyCallType)type), source);
      });
      return true;
    }
    else if (type instanceof JSReferenceType) {
      PsiElement sourceElement = type.getSource().getSourceElement();
      if (sourceElement != null) {
        Collection<PsiElement> declarations = ((JSReferenceType)type).getDeclarations();

        // Several declarations mark the source element unknown. Above MAX_RESULTS_COUNT_TO_KEEP
        // nothing is added, but the type still counts as handled.
        if (declarations.size() > 1) {
          myTypeProcessor.setUnknownElement(sourceElement);

          if (declarations.size() > JSReferenceExpressionResolver.MAX_RESULTS_COUNT_TO_KEEP) return true;
        }

        boolean addedFromResolveResult = false;

        for (PsiElement resolvedElement : declarations) {
          boolean addedFromCurrentElement = false;

          if (resolvedElement instanceof JSNamedElement || resolvedElement instanceof ES6ImportExportSpecifier) {
            // The result is negated: this declaration counts as added only when
            // evaluateWithComplexityCheck returns false. When it returns true, the
            // provided-namespace fallback below is tried for the same declaration.
            addedFromCurrentElement = !evaluateWithComplexityCheck(
              sourceElement,
              JSEvaluationPlace.TYPEOF_TYPE,
              it -> {
                if (resolvedElement instanceof JSNamedElement) {
                  addTypeFromResolveResult(resolvedElement);
                }
                else {
                  // A null result from resolving the specifier is treated as no results, and
                  // results without an element are skipped.
                  ResolveResult[] specifierResults = ObjectUtils.notNull(
                    ResolveResultSink.resolveImportExportSpecifiers(resolvedElement),
                    ResolveResult.EMPTY_ARRAY
                  );

                  for (ResolveResult specifierResult : specifierResults) {
                    PsiElement element = specifierResult.getElement();
                    if (element != null) {
                      addTypeFromResolveResult(element);
                    }
                  }
                }
              }
            );
          }

          if (!addedFromCurrentElement && resolvedElement instanceof JSElementBase) {
            JSNamespace namespace = JSNamedTypeFactory.buildProvidedNamespace((JSElementBase)resolvedElement, false);

            if (namespace != null) {
              addedFromCurrentElement = true;
              addNamespace(namespace, sourceElement);
            }
          }

          addedFromResolveResult |= addedFromCurrentElement;
        }

        // No declaration gave a type or namespace, so a static namespace named after the
        // referenced name is added instead.
        if (!addedFromResolveResult) {
          JSQualifiedNameImpl name = JSQualifiedNameImpl.create(((JSReferenceType)type).getReferencedName(), null);
          JSNamespace namespace = JSNamedTypeFactory.createNamespace(name, JSContext.STATIC, sourceElement, false, true, false);
          addNamespace(namespace, sourceElement);
        }

        return true;
      }
    }
    else if (type instanceof JSQualifiedReferenceType) {
      JSQualifiedReferenceType qualifiedReferenceType = (JSQualifiedReferenceType)type;

      // For a qualified reference, the qualifier's type is evaluated while the property name is
      // queued. The property is then applied to each qualifier type found.
      myContext.processWithJSElementToApply(
        new JSApplyPropertyElement(qualifiedReferenceType.getReferenceName()),
        () -> addType(qualifiedReferenceType.getQualifierType(), source)
      );

      return true;
    }
    else if (type instanceof JSReturnedExpressionType) {
      JSExpression expression = ((JSReturnedExpressionType)type).findAssociatedExpression();

      if (expression != null) {
        doEvaluateTypes(expression, JSEvaluationPlace.TYPEOF_TYPE);
      }
    }
    else if (type instanceof JSUnionOrIntersectionType) {
      // A union or intersection is split only if some member, once unwrapped, is evaluable-only.
      // Then each member is added on its own; otherwise the whole type goes to the final check.
      if (((JSUnionOrIntersectionType)type).getTypes().stream().map(JSTypeUtils::unwrapDecorations).anyMatch(JSEvaluableOnlyType.class::isInstance)) {
        for (JSType typeOption : ((JSUnionOrIntersectionType)type).getTypes()) {
          doAddType(typeOption, source);
        }
        return true;
      }
    }

    // Every evaluable-only type that no branch above handled still returns true, so it is dropped
    // rather than passed on as a plain type. This includes a require type whose scope is null or
    // whose module resolves to nothing, and a returned-expression type with no associated
    // expression.
    return type instanceof JSEvaluableOnlyType;
  }

  /**
   * A function with no return type for this call adds nothing.
   */
  private void addReturnType(@NotNull JSType functionType, @NotNull JSApplyCallType callItem, @Nullable PsiElement source) {
    JSType returnType = JSTypeUtils.getReturnType(functionType, callItem);
    if (returnType != null) {
      addType(returnType, source);
    }
  }
}
