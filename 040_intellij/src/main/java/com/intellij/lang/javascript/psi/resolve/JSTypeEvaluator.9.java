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
import com.intellij.lang.javascript.psi.util.ReentrantRecursionGuard;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiUtilCore;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  private static final ReentrantRecursionGuard<JSEvaluationKey> ourRecursionGuard = new ReentrantRecursionGuard<>("js.type.evaluator");

  protected final JSEvaluateContext myContext;
  @NotNull
  protected final JSTypeProcessorWrapper myTypeProcessor;

  @Nullable
  private JSRecordType.PropertySignature getTypeMemberFromSimplePropertyValue(@NotNull final JSProperty property, boolean evaluatePropertyTypes) {
    String name = property.getName();

    // A property with a computed name has no plain name. Its name is taken from the computed
    // expression, and may still be null.
    if (name == null && property instanceof JSComputedPropertyNameOwner) {
      name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets(((JSComputedPropertyNameOwner)property));
    }
    // Only computed-name owners may go on with a null name; they are handled by the
    // computed-signature branch below.
    if (name == null && !(property instanceof JSComputedPropertyNameOwner)) return null;

    JSType type;
    if (property instanceof ES6FunctionProperty) {
      type = TypeScriptTypeParser.buildFunctionType((JSFunction)property);
    }
    else {
      type = getWidenedPropertyType(property);
      // TypeScript keeps the widened type as is. Plain JavaScript evaluates the value only when
      // the type is missing or not acceptable and property evaluation was asked for.
      if (!DialectDetector.isTypeScript(property) && (type == null || !isAcceptableInitializerType(type)) && evaluatePropertyTypes) {
        type = getExpressionTypeInContext(property.getValue());
      }
    }
    // For accessors, a getter yields its return type and a setter its first parameter type. Any
    // other case gives the any type.
    type = modifyTypeIfAccessor(property, type);

    if (name == null) {
      ES6ComputedName propertyName = ((JSComputedPropertyNameOwner)property).getComputedPropertyName();
      String referenceName = propertyName == null ? null : propertyName.getExpressionAsReferenceName();
      if (referenceName != null) {
        return new JSRecordTypeImpl.ComputedPropertySignatureImpl(
          referenceName, type, false, (property instanceof JSConstStatusOwner && ((JSConstStatusOwner)property).isConst()),
          JSRecordMemberSourceFactory.createSource(property)
        );
      }
      return null;
    }
    else {
      return new JSRecordTypeImpl.PropertySignatureImpl(
        name, type, false, (property instanceof JSConstStatusOwner && ((JSConstStatusOwner)property).isConst()), property
      );
    }
  }

  @Nullable
  private static JSType modifyTypeIfAccessor(@NotNull final JSProperty property, @Nullable final JSType _type) {
    boolean isGetter = property.isGetProperty();
    boolean isSetter = property.isSetProperty();

    if (isGetter || isSetter) {
      JSType type = _type;
      if (type instanceof JSFunctionTypeImpl) {
        if (isGetter) return ((JSFunctionTypeImpl)type).getReturnType();
        List<JSParameterTypeDecorator> parameters = ((JSFunctionTypeImpl)type).getParameters();
        // A setter with no parameters falls through to the any type.
        if (parameters.size() >= 1) return parameters.get(0).getSimpleType();
      }

      return JSAnyType.get(JSTypeSourceFactory.createTypeSource(property, false));// accessor properties
    }
    return _type;
  }

  protected void addTypeFromDefExpr(@NotNull final JSDefinitionExpression psiElement) {
    JSType jsType = psiElement.getJSType();
    // A stub-based expression type counts as no declared type here, so the initializer and
    // namespace handling below still run for it.
    if (jsType instanceof JSStubBasedExpressionType) jsType = null;

    if (jsType != null) {
      addType(jsType, psiElement);

      // Assignments to a CommonJS export namespace can carry an alias type from each framework
      // indexing handler, in addition to the reference type itself.
      if (jsType instanceof JSReferenceType &&
          CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement))) {
        String referencedName = ((JSReferenceType)jsType).getReferencedName();
        JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.create(referencedName, null);
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(psiElement, true);
        for (FrameworkIndexingHandler indexingHandler : FrameworkIndexingHandler.getExtensions(psiElement)) {
          JSType exportsInnerAliasType = indexingHandler.getExportsInnerAliasType(qualifiedName, typeSource);
          if (exportsInnerAliasType != null) {
            addType(exportsInnerAliasType, psiElement);
          }
        }
      }

      // A strict declared type is final. A non-strict one is still combined with whatever the
      // initializer and namespace steps add.
      if (jsType.getSource().isStrict()) {
        return;
      }
    }

    final JSExpression initializer = psiElement.getInitializerOrStub();
    final JSFunctionExpression functionExpression = initializer instanceof JSFunctionExpression ? (JSFunctionExpression)initializer : null;
    // a function initializer with pending elements to apply is processed as a function
    if (functionExpression != null && !myContext.isJSElementsToApplyEmpty()) {
      processFunction(functionExpression);
      return;
    }

    // The initializer is evaluated only in a strict context or for CommonJS exports. Otherwise the
    // declared type and the namespace are all this adds.
    boolean evaluateInitializer = myContext.isStrict() ||
                                  CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement));
    if (evaluateInitializer) {
      // With AST access in the current file, the rightmost operand is evaluated. Outside it, the
      // initializer is evaluated with AST access forbidden.
      if (isAstAccessAllowed(psiElement)) {
        final JSExpression expr = JSPsiImplUtils.getRightmostOperand(psiElement);

        if (expr != null) {
          evaluateTypes(expr);
        }
      }
      else if (initializer != null) {
        getEvaluationContext().withAstAccessForbidden(() -> evaluateTypes(initializer));
      }
    }

    boolean explicitType = false;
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
    // The element is marked unknown only when there is no declared type and no namespace tag. It
    // is marked even after addNamespace has run.
    if (jsType == null && !explicitType) {
      myTypeProcessor.setUnknownElement(psiElement);
    }
  }

  @NotNull
  protected JSExpectedTypeKind getContextualExpectedTypeKind() {
    return isContextualOverloadEvaluation()
           ? JSExpectedTypeKind.CONTEXTUAL_WITH_OVERLOADS
           : JSExpectedTypeKind.CONTEXTUAL;
  }

  private void simpleEvalType(final JSExpression rawqualifier, final JSExpression lOperand) {
    final JSType evaluatedType = getExpressionTypeInContext(lOperand);

    if (evaluatedType != null) {
      addType(evaluatedType, rawqualifier);
    } else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * Passed as the element when an explicit namespace type is added, in place of a real PSI
   * element.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  protected void processItem(@NotNull final PsiElement element, @NotNull final Runnable runnable) {
    // The key includes the runnable's class and the overload mode. The same element reached by a
    // different runnable, or in the other mode, is therefore not treated as recursion.
    JSEvaluationKey node = new JSEvaluationKey(element, isContextualOverloadEvaluation(), runnable.getClass());
    // On re-entry for the same key the runnable is skipped, so a cyclic reference adds no type
    // instead of looping.
    ourRecursionGuard.doPreventingRecursion(node, false, () -> {
      runnable.run();
      return null;
    });
  }

  public static void processWithEvaluationGuard(@NotNull final PsiElement element, @NotNull final Computable<?> runnable) {
    JSEvaluationKey node = new JSEvaluationKey(element, false, runnable.getClass());
    ourRecursionGuard.doPreventingRecursion(node, false, runnable);
  }

  protected void applyContextAndProcessResolvedElement(@NotNull PsiElement resolve) {
    if (myContext.peekJSElementToApply() instanceof JSApplyPropertyElement) {
      // The destructuring property is taken off the stack while it is applied, so it is not
      // applied again further down.
      myContext.processWithoutTopJSElementToApply(peek -> applyDestructuringPropertyAndProcessResolvedElement(resolve, (JSApplyPropertyElement) peek));
    }
    else if (resolve instanceof JSFile && myContext.peekJSElementToApply() instanceof JSWrapInPromiseTypeElement) {
      // A file resolved under a promise-wrap element contributes its module type, not the file
      // element.
      addType(JSModuleTypeImpl.createTypeForFile((JSFile)resolve), resolve);
    }
    else {
      myTypeProcessor.processResolvedElement(resolve, myContext);
    }
  }

  private void applyDestructuringPropertyAndProcessResolvedElement(@NotNull PsiElement resolve,
                                                                   @NotNull JSApplyPropertyElement property) {
    String name = property.getName();
    JSResolveProcessorBase processor = new JSResolveProcessorBase(name) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        // Unnamed elements always pass. Named elements pass only when their name equals the
        // destructured property name.
        if ((!(element instanceof JSPsiNamedElementBase) || name.equals(((JSPsiNamedElementBase)element).getName()))) {
          processWithEvaluationGuard(element, () -> {
            JSTypeEvaluator.this.addTypeFromResolveResult(element);
            return null;
          });
        }
        // Returning true keeps the walk going, so every matching element adds its type.
        return true;
      }
    };

    // Without an expression in progress, the resolved element itself serves as the place.
    PsiElement place = myContext.getProcessedExpression();
    if (place == null) {
      place = resolve;
    }

    QualifiedItemProcessor.processResolvedElement(
      resolve, new JSEvaluateContext(myContext.targetFile), processor, place);
  }

  @NotNull
  private static JSEvaluatorComplexityTracker getComplexityTracker() {
    return ourComplexityTracker.get();
  }

  protected boolean isAstAccessAllowed(@NotNull PsiElement context) {
    return isAstAccessAllowed(context, false);
  }

  protected boolean isAstAccessAllowed(@NotNull PsiElement context, boolean allowAccessInNonTargetFile) {
    // The AST is read only when the context allows it and, unless overridden, only for elements of
    // the current file.
    return myContext.isAstAccessAllowed() && (allowAccessInNonTargetFile || isFromCurrentFile(context));
  }

  /**
   * One tracker per thread, created on first use.
   */
  private static final ThreadLocal<JSEvaluatorComplexityTracker> ourComplexityTracker =
    ThreadLocal.withInitial(JSEvaluatorComplexityTracker::new);
}
