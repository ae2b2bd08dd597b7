package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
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
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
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
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  private static final ThreadLocal<JSEvaluatorComplexityTracker> ourComplexityTracker = ThreadLocal.withInitial(JSEvaluatorComplexityTracker::new);

  private static final JSComplexityAwareRecursionGuard<JSEvaluationKey> ourRecursionGuard = new JSComplexityAwareRecursionGuard<>("js.type.evaluator");

  protected final JSEvaluateContext myContext;

  @NotNull
  protected final JSTypeProcessorWrapper myTypeProcessor;

  private static final Map<Thread, JSEvaluatorComplexityTracker> ourTestComplexityTracker = new ConcurrentHashMap<>();
  /**
   * The default limit is whatever a freshly built tracker starts with. setMaxComplexity restores
   * it afterwards.
   */
  private static volatile int ourTestMaxComplexity = new JSEvaluatorComplexityTracker().getComplexityLeft();

  private @Nullable
  JSRecordType.PropertySignature getTypeMemberFromSimplePropertyValue(@NotNull JSProperty prop, boolean evaluatePropertyTypes) {
    String name = prop.getName();
    if (name == null && prop instanceof JSComputedPropertyNameOwner) {
      name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets((JSComputedPropertyNameOwner)prop);
    }
    // An unnamed property is kept only if it is a computed-name owner. Its name then comes from
    // the computed expression text further down.
    if (name == null && !(prop instanceof JSComputedPropertyNameOwner)) return null;
    JSType type;

    if (prop instanceof ES6FunctionProperty) {
      type = TypeScriptTypeParser.buildFunctionType((JSFunction)prop);
    } else {
      type = getWidenedPropertyType(prop);
      // Outside TypeScript, a missing or unacceptable widened type falls back to evaluating the
      // value, but only if the caller asked for property types.
      if (!DialectDetector.isTypeScript(prop) && (type == null || !isAcceptableInitializerType(type)) && evaluatePropertyTypes) {
        type = getExpressionTypeInContext(prop.getValue());
      }
    }

    type = modifyTypeIfAccessor(prop, type);

    if (name == null) {
      ES6ComputedName nameIdentifier = ((JSComputedPropertyNameOwner)prop).getComputedPropertyName();
      String nameText = nameIdentifier == null ? null : nameIdentifier.getExpressionAsReferenceName();
      if (nameText != null) {
        return new JSRecordTypeImpl.ComputedPropertySignatureImpl(
          nameText,
          type,
          false,
          prop instanceof JSConstStatusOwner && ((JSConstStatusOwner)prop).isConst(),
          JSRecordMemberSourceFactory.createSource(prop)
        );
      }
      else {
        return null;
      }
    }
    else {
      return new JSRecordTypeImpl.PropertySignatureImpl(
        name,
        type,
        false,
        prop instanceof JSConstStatusOwner && ((JSConstStatusOwner)prop).isConst(),
        prop
      );
    }
  }

  @Nullable
  private static JSType modifyTypeIfAccessor(@NotNull JSProperty prop, @Nullable JSType type) {
    boolean isGetter = prop.isGetProperty();
    boolean isSetter = prop.isSetProperty();

    // Plain properties keep their type. Accessors are reduced from a function type to the value
    // type they get or set.
    if (!isGetter && !isSetter) return type;

    if (type instanceof JSFunctionTypeImpl) {
      if (isGetter) {
        return ((JSFunctionTypeImpl)type).getReturnType();
      }
      else {
        List<JSParameterTypeDecorator> parameters = ((JSFunctionTypeImpl)type).getParameters();
        if (parameters.size() >= 1) {
          return parameters.get(0).getSimpleType();
        }
      }
    }

    // Reached by an accessor whose type is not a function type, or by a setter with no parameters.
    return JSAnyType.get(JSTypeSourceFactory.createTypeSource(prop, false));
  }

  protected void addTypeFromDefExpr(@NotNull JSDefinitionExpression psiElement) {
    JSType jsType = psiElement.getJSType();
    // A stub-based expression type counts as no declared type here, so the initializer path below
    // still runs for it.
    if (jsType instanceof JSStubBasedExpressionType) jsType = null;
    boolean hasType = false;

    if (jsType != null) {
      addType(jsType, psiElement);
      hasType = true;

      if (jsType instanceof JSReferenceType && CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement))) {
        String referencedName = ((JSReferenceType)jsType).getReferenceName();
        JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.create(referencedName, null);
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(psiElement, true);

        for (FrameworkIndexingHandler indexingHandler : FrameworkIndexingHandler.getExtensions(psiElement)) {
          JSType type = indexingHandler.getExportsInnerAliasType(qualifiedName, typeSource);
          if (type != null) {
            addType(type, psiElement);
          }
        }
      }

      // A strict declared type is final: namespace handling and unknown-element marking are
      // skipped.
      if (jsType.getSource().isStrict()) return;
    }

    if (!hasType) {
      final JSExpression initializer = psiElement.getInitializerOrStub();
      JSFunctionExpression functionExpression = initializer instanceof JSFunctionExpression ? (JSFunctionExpression)initializer : null;

      // A function initializer is handed to processFunction only while there are pending elements
      // to apply. The early return then skips the namespace step below.
      if (functionExpression != null &&
          !myContext.isJSElementsToApplyEmpty()) {
        processFunction(functionExpression);
        return;
      }

      // Initializers are evaluated only in strict mode or for CommonJS export namespaces.
      // Otherwise only the namespace step can add a type.
      boolean evaluateInitializer = myContext.isStrict() || CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement));

      if (evaluateInitializer) {
        if (isAstAccessAllowed(psiElement)) {
          final JSExpression expr = JSPsiImplUtils.getRightmostOperand(psiElement);

          if (expr != null) {
            evaluateTypes(expr);
          }
        }
        else if (initializer != null) {
          // Without AST access the initializer is still evaluated, but under a forbidden-AST
          // scope, so nested evaluation cannot load the tree either.
          getEvaluationContext().withAstAccessForbidden(() -> evaluateTypes(initializer));
        }
      }
    }

    boolean explicitType = false;
    if (psiElement.isNamespaceExplicitlyDeclared()) {
      JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(psiElement);
      explicitType = comment != null && comment.hasNamespaceTag();
      JSNamespace providedNs = JSNamedTypeFactory.buildProvidedNamespace(psiElement, explicitType);

      if (providedNs != null) {
        if (explicitType) {
          addType(providedNs, EXPLICIT_TYPE_MARKER_ELEMENT);
        }
        else {
          addNamespace(providedNs, psiElement);
        }
      }
    }

    // The element is reported as unknown only when nothing else typed it: no declared type, no
    // @namespace tag, and not a module.exports element.
    if (jsType == null && !explicitType && !CommonJSUtil.isModuleExportsElement(psiElement)) {
      myTypeProcessor.setUnknownElement(psiElement);
    }
  }

  @NotNull
  protected JSExpectedTypeKind getContextualExpectedTypeKind() {
    return isContextualOverloadEvaluation() ? JSExpectedTypeKind.CONTEXTUAL_WITH_OVERLOADS : JSExpectedTypeKind.CONTEXTUAL;
  }

  private void simpleEvalType(final JSExpression rawqualifier, final JSExpression lOperand) {
    JSType evaluatedType = getExpressionTypeInContext(lOperand);
    if (evaluatedType != null) {
      addType(evaluatedType, rawqualifier);
    }
    else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  protected void processItem(@NotNull final PsiElement element, @NotNull final Runnable runnable) {
    // The key includes the overload flag and the runnable's class. The same element under another
    // kind of work is therefore not treated as recursion.
    JSEvaluationKey node = new JSEvaluationKey(element, isContextualOverloadEvaluation(), runnable.getClass());

    ourRecursionGuard.doPreventingRecursion(node, false, () -> {
      runnable.run();
      return null;
    });
  }

  public static void processWithEvaluationGuard(@NotNull PsiElement element, @NotNull Computable<?> runnable) {
    JSEvaluationKey node = new JSEvaluationKey(element, false, runnable.getClass());
    ourRecursionGuard.doPreventingRecursion(node, false, runnable);
  }

  protected void applyContextAndProcessResolvedElement(@NotNull PsiElement resolve) {
    if (myContext.peekJSElementToApply() instanceof JSApplyPropertyElement) {
      myContext.processWithoutTopJSElementToApply(
        peek -> applyDestructuringPropertyAndProcessResolvedElement(resolve, (JSApplyPropertyElement)peek));
    }
    else if (resolve instanceof JSFile && myContext.peekJSElementToApply() instanceof JSWrapInPromiseTypeElement) {
      addType(JSModuleTypeImpl.createTypeForFile((JSFile)resolve), resolve);
    }
    else {
      myTypeProcessor.processResolvedElement(resolve, myContext);
    }
  }

  private void applyDestructuringPropertyAndProcessResolvedElement(@NotNull PsiElement resolve,
                                                                   @NotNull JSApplyPropertyElement property) {
    final String name = property.getName();
    final JSResolveProcessorBase processor = new JSResolveProcessorBase(name) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        // Unnamed elements always pass. Named ones must match the destructured property name.
        if (!(element instanceof JSPsiNamedElementBase) || name.equals(((JSPsiNamedElementBase)element).getName())) {
          // Each candidate gets its own guard, so a self-referencing destructuring pattern does
          // not recurse forever.
          JSTypeEvaluator.processWithEvaluationGuard(element, () -> {
            JSTypeEvaluator.this.addTypeFromResolveResult(element);
            return null;
          });
        }
        return true;
      }
    };

    PsiElement place = myContext.getProcessedExpression();
    // With no expression being processed, the resolved element itself serves as the resolve place.
    if (place == null) place = resolve;

    QualifiedItemProcessor.processResolvedElement(
      resolve,
      new JSEvaluateContext(myContext.targetFile),
      processor,
      place);
  }

  @NotNull
  public static JSEvaluatorComplexityTracker getComplexityTracker() {
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      return ourComplexityTracker.get();
    }
    else {
      // in unit test mode each thread gets a tracker limited by the configurable test max complexity
      Thread currentThread = Thread.currentThread();
      JSEvaluatorComplexityTracker complexityTracker = ourTestComplexityTracker.get(currentThread);
      if (complexityTracker != null) {
        return complexityTracker;
      }
      complexityTracker = new JSEvaluatorComplexityTracker(ourTestMaxComplexity);
      // The map is keyed by thread and is emptied whenever the limit changes. Trackers built under
      // an old limit are therefore never reused.
      ourTestComplexityTracker.put(currentThread, complexityTracker);

      return complexityTracker;
    }
  }

  public static void setMaxComplexity(int maxComplexity, @NotNull Disposable testRootDisposable) {
    // The previous limit is captured now, so disposal restores it even if another override happens
    // in between.
    int defaultMaxComplexity = ourTestMaxComplexity;
    ourTestMaxComplexity = maxComplexity;
    // Clearing drops trackers built with the old limit, so every thread picks up the new one on
    // its next call.
    ourTestComplexityTracker.clear();
    Disposer.register(testRootDisposable, new Disposable() {
      @Override
      public void dispose() {
        ourTestMaxComplexity = defaultMaxComplexity;
        ourTestComplexityTracker.clear();
      }
    });
  }

  protected boolean isAstAccessAllowed(@NotNull PsiElement context) {
    return isAstAccessAllowed(context, false);
  }

  protected boolean isAstAccessAllowed(@NotNull PsiElement context, boolean allowAccessInNonTargetFile) {
    // Both conditions must hold: the context allows AST access, and the element is either in the
    // current file or the caller allows other files.
    return myContext.isAstAccessAllowed() && (allowAccessInNonTargetFile || isFromCurrentFile(context));
  }
}
