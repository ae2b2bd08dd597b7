package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSConstStatusOwner;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSWrapInPromiseTypeElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSModuleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSStubBasedExpressionType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiUtilCore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  protected final JSEvaluateContext myContext;
  @NotNull
  protected final JSTypeProcessorWrapper myTypeProcessor;

  /**
   * Used as the source of types that come from an explicit namespace tag, so they can be told
   * apart from types found on a real element.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;
  private static final ThreadLocal<JSEvaluatorComplexityTracker> ourComplexityTracker =
    ThreadLocal.withInitial(() -> new JSEvaluatorComplexityTracker());
  private static final JSComplexityAwareRecursionGuard<JSEvaluationKey> ourRecursionGuard =
    new JSComplexityAwareRecursionGuard<>("js.type.evaluator");
  /**
   * Used only in unit-test mode. Trackers are keyed by thread so that setMaxComplexity can discard
   * them all at once.
   */
  private static final Map<Thread, JSEvaluatorComplexityTracker> ourTestComplexityTracker = new ConcurrentHashMap<>();
  /**
   * The test limit starts from the budget of a freshly created tracker.
   */
  private static volatile int ourTestMaxComplexity = new JSEvaluatorComplexityTracker().getComplexityLeft();

  @Nullable
  protected JSType getWidenedPropertyType(@NotNull JSProperty property) {
    return JSTypeUtils.widenLiteralTypes(property.getJSType());
  }

  @Nullable
  private JSRecordType.PropertySignature getTypeMemberFromSimplePropertyValue(@NotNull JSProperty property,
                                                                              boolean evaluatePropertyTypes) {
    String name = property.getName();
    if (name == null && property instanceof JSComputedPropertyNameOwner) {
      name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets(((JSComputedPropertyNameOwner)property));
    }
    // A property with no plain name is kept only if its name is computed. That name is resolved
    // further below.
    if (name == null && !(property instanceof JSComputedPropertyNameOwner)) return null;

    JSType type;

    if (property instanceof JSFunctionProperty) {
      type = TypeScriptTypeParser.buildFunctionType((JSFunction)property);
    }
    else {
      type = getWidenedPropertyType(property);
      // In TypeScript the widened declared type is kept as is. Elsewhere the value expression is
      // evaluated when the type is missing or unacceptable, and only if the caller asked for it.
      if (!DialectDetector.isTypeScript(property) &&
          (type == null || !isAcceptableInitializerType(type)) &&
          evaluatePropertyTypes) {
        type = getExpressionTypeInContext(property.getValue());
      }
    }
    // Applied after the type is known, so accessors report their value type rather than a function
    // type.
    type = modifyTypeIfAccessor(property, type);
    // A computed name that is not a reference name yields no signature.
    if (name == null) {
      final ES6ComputedName propertyName = ((JSComputedPropertyNameOwner)property).getComputedPropertyName();
      final String referenceName = propertyName == null ? null : propertyName.getExpressionAsReferenceName();
      if (referenceName != null) {
        return new JSRecordTypeImpl.ComputedPropertySignatureImpl(referenceName, type, false,
                                                                  property instanceof JSConstStatusOwner &&
                                                                  ((JSConstStatusOwner)property).isConst(),
                                                                  JSRecordMemberSourceFactory.createSource(property));
      }
      else {
        return null;
      }
    }
    return new JSRecordTypeImpl.PropertySignatureImpl(name, type, false,
                                                      property instanceof JSConstStatusOwner &&
                                                      ((JSConstStatusOwner)property).isConst(),
                                                      property
    );
  }

  @Nullable
  private static JSType modifyTypeIfAccessor(@NotNull final JSProperty property, @Nullable final JSType type) {
    final boolean isGetter = property.isGetProperty();
    final boolean isSetter = property.isSetProperty();

    if (!isGetter && !isSetter) {
      return type;
    }

    // A getter yields its return type and a setter its first parameter's type. A setter without
    // parameters, or an accessor whose type is not a function type, falls back to the any type.
    if (type instanceof JSFunctionTypeImpl) {
      if (isGetter) {
        return ((JSFunctionTypeImpl)type).getReturnType();
      }
      final List<JSParameterTypeDecorator> parameters = ((JSFunctionTypeImpl)type).getParameters();
      if (parameters.size() >= 1) {
        return parameters.get(0).getSimpleType();
      }
    }

    return JSAnyType.get(JSTypeSourceFactory.createTypeSource(property, false));
  }

  protected void addTypeFromDefExpr(@NotNull final JSDefinitionExpression psiElement) {
    JSType jsType = psiElement.getJSType();

    boolean hasType = false;
    if (jsType instanceof JSStubBasedExpressionType) {
      // stub-based expression types are treated as absent
      jsType = null;
    } else if (jsType != null) {
      addType(jsType, psiElement);
      hasType = true;

      if (jsType instanceof JSReferenceType &&
          CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement))) {
        final String referencedName = ((JSReferenceType)jsType).getReferenceName();
        final JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.create(referencedName, null);
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(psiElement, true);

        for(FrameworkIndexingHandler indexingHandler:FrameworkIndexingHandler.getExtensions(psiElement)) {
          final JSType type = indexingHandler.getExportsInnerAliasType(qualifiedName, typeSource);

          if (type != null) {
            addType(type, psiElement);
          }
        }
      }

      // A source-strict declared type is final. Returning here skips both the initializer
      // evaluation and the namespace handling, and the element is never marked unknown.
      if (jsType.isSourceStrict()) return;
    }

    if (!hasType) {
      final JSExpression jsExpression = psiElement.getInitializerOrStub();
      final JSFunctionExpression expressionFun = jsExpression instanceof JSFunctionExpression ? (JSFunctionExpression)jsExpression : null;
      // A function initializer is handled as a function only while elements to apply are pending.
      // It returns early, so no namespace is added and the element is not marked unknown.
      if (expressionFun != null && !myContext.isJSElementsToApplyEmpty()) {
        processFunction(expressionFun);
        return;
      }

      // Outside a strict context, the initializer is evaluated only when this definition provides
      // a CommonJS export namespace.
      boolean evaluateInitializer = myContext.isStrict() ||
                                 CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement));
      if (evaluateInitializer) {
        // With AST access in the current file, the rightmost operand is evaluated. For "a = b =
        // expr" that is expr. Otherwise the stub initializer is evaluated with AST access
        // forbidden.
        if (isAstAccessAllowed(psiElement)) {
          final JSExpression expr = JSPsiImplUtils.getRightmostOperand(psiElement);
          if (expr != null) {
            evaluateTypes(expr);
          }
        } else if (jsExpression != null) {
          getEvaluationContext().withAstAccessForbidden(() -> evaluateTypes(jsExpression));
        }
      }
    }

    boolean explicitType = false;

    // The namespace counts as an explicit type only when its doc comment carries a namespace tag.
    // Only then is it added under the marker element instead of the definition itself.
    if (psiElement.isNamespaceExplicitlyDeclared()) {
     final JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(psiElement);
     explicitType = comment != null && comment.hasNamespaceTag();

      final JSNamespace providedNs = JSNamedTypeFactory.buildProvidedNamespace(psiElement, explicitType);
      if (providedNs != null) {
        if (explicitType) {
          addType(providedNs, EXPLICIT_TYPE_MARKER_ELEMENT);
        }
        else {
          addNamespace(providedNs, psiElement);
        }
      }
    }

    // The element is marked unknown only when it has no usable type and no explicit namespace, and
    // is not a module.exports assignment target. Stub-based types were nulled above, so they count
    // as absent here too.
    if (jsType == null && !explicitType &&
        !CommonJSUtil.isModuleExportsAssigmentTarget(psiElement)
      ) {
      myTypeProcessor.setUnknownElement(psiElement);
    }
  }

  @NotNull
  protected JSExpectedTypeKind getContextualExpectedTypeKind() {
    final JSExpectedTypeKind result = isContextualOverloadEvaluation() ? JSExpectedTypeKind.CONTEXTUAL_WITH_OVERLOADS : JSExpectedTypeKind.CONTEXTUAL;
    return result;
  }

  private void simpleEvalType(JSExpression rawqualifier, JSExpression lOperand) {
    final JSType evaluatedType = getExpressionTypeInContext(lOperand);
    if (evaluatedType != null) {
      addType(evaluatedType, rawqualifier);
    }
    else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  public void processItem(@NotNull PsiElement element, @NotNull Runnable runnable) {
    // The key includes the runnable's class and the overload flag, so different kinds of work on
    // the same element are guarded separately.
    final JSEvaluationKey node = new JSEvaluationKey(element, isContextualOverloadEvaluation(), runnable.getClass());
    ourRecursionGuard.doPreventingRecursion(node, false, () -> {
        runnable.run();
        return null;
    });
  }

  public void processItem(@NotNull JSType type, @NotNull Runnable runnable) {
    // Keyed by resolved type id, so equal types reached from different places share one guard
    // entry.
    final JSEvaluationKey node = new JSEvaluationKey(type.getResolvedTypeId(), isContextualOverloadEvaluation(),
                                                     runnable.getClass());
    ourRecursionGuard.doPreventingRecursion(node, false, () -> {
      runnable.run();
      return null;
    });
  }

  public static void processWithEvaluationGuard(@NotNull PsiElement element, @NotNull Computable<?> runnable) {
    // The overload flag is always false here, since no instance context is available.
    final JSEvaluationKey node = new JSEvaluationKey(element, false, runnable.getClass());
    ourRecursionGuard.doPreventingRecursion(node, false, runnable);
  }

  protected void applyContextAndProcessResolvedElement(@NotNull PsiElement resolve) {
    // The destructuring property is removed from the stack while it is applied, so nested
    // resolution does not apply it again.
    if(myContext.peekJSElementToApply() instanceof JSApplyPropertyElement) {
      myContext.processWithoutTopJSElementToApply( peek ->
        applyDestructuringPropertyAndProcessResolvedElement(resolve, (JSApplyPropertyElement)peek)
      );
    }
    else if (resolve instanceof JSFile && myContext.peekJSElementToApply() instanceof JSWrapInPromiseTypeElement) {
      addType(JSModuleTypeImpl.createTypeForFile((JSFile)resolve), resolve);
    }
    else {
      myTypeProcessor.processResolvedElement(resolve, myContext);
    }
  }

  private void applyDestructuringPropertyAndProcessResolvedElement(@NotNull PsiElement resolve, @NotNull JSApplyPropertyElement property) {
    final String name = property.getName();
    JSResolveProcessorBase processor = new JSResolveProcessorBase(name) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        // Unnamed elements always pass. Named ones pass only when their name matches the
        // destructured property.
        if(!(element instanceof JSPsiNamedElementBase) || name.equals(((JSPsiNamedElementBase)element).getName())) {
          processWithEvaluationGuard(element, () -> {
            addTypeFromResolveResult(element);
            return null;
          });
        }
        // Returning true keeps the processor visiting all remaining candidates.
        return true;
      }
    };
    PsiElement place = myContext.getProcessedExpression();

    if (place == null) {
      place = resolve;
    }

    // A new context for the same target file is used rather than myContext.
    QualifiedItemProcessor.processResolvedElement(resolve, new JSEvaluateContext(myContext.targetFile), processor, place);
  }

  @NotNull
  public static JSEvaluatorComplexityTracker getComplexityTracker() {
    // Outside tests each thread gets its own tracker through the ThreadLocal.
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      final JSEvaluatorComplexityTracker result = ourComplexityTracker.get();
      return result;
    }
    final Thread currentThread = Thread.currentThread();
    JSEvaluatorComplexityTracker tracker = ourTestComplexityTracker.get(currentThread);
    if (tracker != null) {
      return tracker;
    }
    tracker = new JSEvaluatorComplexityTracker(ourTestMaxComplexity);
    ourTestComplexityTracker.put(currentThread, tracker);
    return tracker;
  }

  public static void setMaxComplexity(final int maxComplexity, @NotNull Disposable testRootDisposable) {
    // The previous limit is saved and restored on disposal. Trackers are cleared both times so
    // that the next lookup builds one with the current limit.
    final int defaultMaxComplexity = ourTestMaxComplexity;
    ourTestMaxComplexity = maxComplexity;
    ourTestComplexityTracker.clear();
    Disposer.register(testRootDisposable, new Disposable() {
      @Override
      public void dispose() {
        ourTestMaxComplexity = defaultMaxComplexity;
        ourTestComplexityTracker.clear();
      }
    });
  }

  public boolean isAstAccessAllowed(@NotNull PsiElement context) {
    return isAstAccessAllowed(context, false);
  }

  protected boolean isAstAccessAllowed(@NotNull PsiElement context, boolean allowAccessInNonTargetFile) {
    // Both conditions must hold: the context must allow AST access, and the element must be in the
    // current file unless other files are allowed.
    return myContext.isAstAccessAllowed() && (allowAccessInNonTargetFile || isFromCurrentFile(context));
  }

  public void setUnknownElement(@NotNull PsiElement unknownElement) {
    myTypeProcessor.setUnknownElement(unknownElement);
  }

  @NotNull
  public JSEvaluateContext getEvaluateContext() {
    return myContext;
  }

}
