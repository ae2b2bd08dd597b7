package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext.JSEvaluationPlace;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {

  /**
   * Passed as the source element when a namespace type comes from an explicit doc tag.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  /**
   * Per-thread, so that concurrent evaluations do not see each other's in-progress elements.
   */
  private static final ThreadLocal<JSRecursionGuard> recursionGuardHolder = new ThreadLocal<>();

  protected final JSEvaluateContext myContext;

  protected final JSTypeProcessor myTypeProcessor;

  /**
   * A getter yields the function's return type, and a setter yields its first parameter type. A
   * setter without parameters, or a non-function type, gives any. Non-accessors return the type
   * unchanged, even null.
   */
  private static @Nullable JSType modifyTypeIfAccessor(@NotNull JSProperty property, @Nullable JSType type) {
    boolean isGetter = property.isGetProperty();
    boolean isSetter = property.isSetProperty();
    if (!isGetter && !isSetter) return type;
    if (type instanceof JSFunctionTypeImpl) {
      if (isGetter) {
        return ((JSFunctionTypeImpl)type).getReturnType();
      }
      else {
        List<JSParameterTypeDecorator> parameters = ((JSFunctionTypeImpl)type).getParameters();
        if (parameters.size() >= 1) {
          return parameters.get(0).getType();
        }
      }
    }
    return JSAnyType.get(JSTypeSourceFactory.createTypeSource(property, false));
  }

  /**
   * Property values are widened by their contextual type.
   */
  private JSType getObjectLiteralPropertyValueType(@Nullable JSExpression expression) {
    return getExpressionTypeWithGuard(expression, true);
  }

  protected void addTypeFromDefExpr(@NotNull final JSDefinitionExpression psiElement) {
    final JSType jsType = psiElement.getType();
    if (jsType != null) {
      boolean isStrict = jsType.getSource().isStrict();
      if (isStrict) {
        addType(jsType, psiElement);
      }
      else {
        addType(jsType, psiElement);
      }
      // A strict declared type is final. A non-strict one is kept, and the initializer may add
      // more types.
      if (isStrict) return;
    }
    final JSExpression initializer = psiElement.getInitializerOrStub();

    final JSFunctionExpression functionExpression = initializer instanceof JSFunctionExpression ? (JSFunctionExpression)initializer : null;
    // Function initializers are evaluated only when a call or instance context is waiting to be
    // applied to them.
    boolean canHaveType = functionExpression != null &&
                          !myContext.isJSElementsToApplyEmpty();

    // If the function yields a type, this definition is done, and no namespace type is added.
    if (canHaveType && processFunction(functionExpression)) return;

    // When the type is only guessed, the initializer is still evaluated for export namespaces.
    final boolean evaluateInitializer = !myContext.isTypeGuessed() ||
                                        CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement));
    if (evaluateInitializer) {
      boolean initializerProcessed = false;

      // In the current file the rightmost operand of an assignment chain is evaluated. Other files
      // run with AST access forbidden and then also fall back to the initializer reference.
      if (isFromCurrentFile(psiElement)) {
        JSExpression expr = JSPsiImplUtils.getRightmostOperand(psiElement);
        if (expr != null) {
          evaluateCachedTypes(expr);
          initializerProcessed = true;
        }
      }
      else if (initializer != null) {
        getEvaluationContext().withAstAccessForbidden(() -> evaluateCachedTypes(initializer));
      }
      if (!initializerProcessed) {
        tryAddTypeFromInitializerReference(psiElement);
      }
    }
    // The element is reported unknown only when it has neither a declared type nor a pending
    // function application.
    if (!canHaveType && jsType == null) {
      myTypeProcessor.setUnknownElement(psiElement);
    }

    final String type = psiElement.getQualifiedName();

    if (psiElement.isNamespaceExplicitlyDeclared() &&
        type != null) {
      // A pending new-expression context makes the namespace an instance one. Anything else makes
      // it static.
      JSContext jsContext = myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement ? JSContext.INSTANCE : JSContext.STATIC;
      final JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(psiElement);
      boolean explicitType = comment != null && comment.hasNamespaceTag();

      final JSQualifiedNameImpl name = JSQualifiedNameImpl.fromQualifiedName(type);
      final boolean isLocal = CommonJSUtil.isExportNamespace(name);
      final JSNamespace namespace = JSNamedTypeFactory.createNamespace(
        name,
        jsContext,
        comment != null ? comment : psiElement,
        explicitType,
        true,
        isLocal
      );
      // When a doc comment has a namespace tag, the marker element is passed instead of the
      // definition.
      addNamespace(namespace, explicitType ? EXPLICIT_TYPE_MARKER_ELEMENT : psiElement);
    }
  }

  protected boolean tryAddTypeFromInitializerReference(@NotNull PsiElement resolveResult) {
    // Only definitions, properties, variables and export assignments carry an initializer
    // reference. Anything else returns false.
    String initializerReference = resolveResult instanceof JSDefinitionExpression
                                  ? ((JSDefinitionExpression)resolveResult).getInitializerReference()
                                  : resolveResult instanceof JSProperty
                                    ? ((JSProperty)resolveResult).getInitializerReference()
                                    : resolveResult instanceof JSVariable
                                      ? ((JSVariable)resolveResult).getLiteralOrReferenceInitializerText()
                                      : resolveResult instanceof JSExportAssignment
                                        ? ((JSExportAssignment)resolveResult).getInitializerReference()
                                        : null;

    // A quoted initializer is a string literal, not a name, so it is not resolved.
    if (initializerReference != null && !StringUtil.isQuotedString(initializerReference)) {
      final PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(initializerReference, resolveResult);
      if (localResolve instanceof JSNamedElement) {
        // This returns true once a local named element is found, even if the guard skipped its
        // processing.
        processItem(localResolve, JSEvaluateContext.JSEvaluationPlace.DEFAULT, (e) -> addTypeFromResolveResult(e));
        return true;
      }
    }
    return false;
  }

  @NotNull
  protected JSExpectedTypeKind getContextualExpectedTypeKind() {
    return JSExpectedTypeKind.CONTEXTUAL;
  }

  private void simpleEvalType(final JSExpression rawqualifier, final JSExpression lOperand) {
    JSType evaluatedType = getExpressionTypeInContext(lOperand);
    if (evaluatedType != null) addType(evaluatedType, rawqualifier);
    else {
      // A null type makes the qualifier unknown instead of adding nothing.
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  protected <T extends PsiElement> boolean processItem(@NotNull T element, @NotNull JSEvaluationPlace place, @NotNull Consumer<T> runnable) {
    // On a recursion hit, a QualifiedItemProcessor is marked Undefined so that a partial result is
    // not taken as resolved.
    if(!JSTypeEvaluator.processWithEvaluationGuard(element, place,runnable)) {

      if (myTypeProcessor instanceof QualifiedItemProcessor) {
        ((QualifiedItemProcessor)myTypeProcessor).resolved = QualifiedItemProcessor.TypeResolveState.Undefined;
      }
      return false;
    }
    return true;
  }

  /**
   * True when no evaluation is running on this thread, or this pair is not in progress.
   */
  public static boolean canProcessWithEvaluationGuard(@NotNull PsiElement element, @NotNull JSEvaluationPlace place) {
    JSRecursionGuard context = recursionGuardHolder.get();
    return context == null || !context.isAlreadyProcessingItem(element, place);
  }

  /**
   * Runs the consumer unless the same element and place are already being evaluated further up on
   * this thread. Returns false without running it when that would recurse, and true otherwise.
   */
  public static <T extends PsiElement> boolean processWithEvaluationGuard(@NotNull T element, @NotNull JSEvaluationPlace place, @NotNull Consumer<T> runnable) {
    // the outermost call on a thread creates the guard and clears it when done
    JSRecursionGuard context = recursionGuardHolder.get();
    boolean created = false;
    if (context == null) {
      context = new JSRecursionGuard();
      recursionGuardHolder.set(context);
      created = true;
    }
    // A guard created by this call is still empty, so the lookup is needed only for a guard
    // inherited from an outer call.
    if (!created && context.isAlreadyProcessingItem(element, place)) return false;
    context.addProcessingItem(element, place);
    try {
      runnable.accept(element);
      return true;
    }
    finally {
      // This runs in finally so that a consumer that throws does not leave the pair marked, which
      // would block every later evaluation of it on this thread.
      context.removeProcessingItem(element, place);
      if (created) {
        // Only the outermost call clears the holder, so nested calls keep sharing one guard.
        recursionGuardHolder.set(null);
      }
    }
  }

  /**
   * A null expression gives null without a lookup.
   */
  @Contract("null,_->null")
  public static JSType getExpressionTypeWithGuard(@Nullable JSExpression expression, @NotNull JSEvaluationPlace place) {
    if (expression == null) {
      return null;
    }
    return JSResolveUtil.getElementJSType(expression, place);
  }

  public @Nullable JSType getExpressionTypeWithGuard(@Nullable JSExpression expression, boolean widenIfNeeded) {
    if (expression == null) return null;
    JSType expressionType = getExpressionTypeInContext(expression);
    // Widening by contextual type is applied only on request, and TypeScript is detected from the
    // expression.
    return widenIfNeeded ? widenExpressionTypeByContextualType(expression, DialectDetector.isTypeScript(expression), expressionType) : expressionType;
  }

  protected void applyContextAndProcessResolvedElement(@NotNull PsiElement resolve) {
    // A pending property element is taken off the stack and resolved as a destructured member of
    // the resolved element.
    if (myContext.peekJSElementToApply() instanceof JSApplyPropertyElement) {
      myContext.processWithoutTopJSElementToApply(contextElement -> _lambda$applyContextAndProcessResolvedElement$45(resolve, (JSApplyContextElement) contextElement));
    } else {
      myTypeProcessor.processResolvedElement(resolve, myContext);
    }
  }

  private boolean applyDestructuringPropertyAndProcessResolvedElement(@NotNull PsiElement resolve, @NotNull JSApplyPropertyElement property) {
    String name = property.getName();
    JSResolveProcessorBase processor = new JSResolveProcessorBase(name) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {

        // Unnamed elements are always taken, and named ones only when the name matches. Returning
        // true keeps the walk going.
        if (!(element instanceof JSPsiNamedElementBase) ||
            name.equals(((JSPsiNamedElementBase)element).getName())) {
          processWithEvaluationGuard(element, JSEvaluationPlace.EXPORTED_ELEMENT, JSTypeEvaluator.this::addTypeFromResolveResult);
        }
        return true;
      }
    };

    PsiElement place = myContext.getProcessedExpression();

    if (place == null) {
      place = resolve;
    }

    // A fresh context built only from the target file is used, so the outer apply stack does not
    // affect this resolve.
    return QualifiedItemProcessor.processResolvedElement(resolve, new JSEvaluateContext(myContext.targetFile), processor, place);
  }

  private boolean _lambda$applyContextAndProcessResolvedElement$45(@NotNull PsiElement resolve, JSApplyContextElement peek) {
    return applyDestructuringPropertyAndProcessResolvedElement(resolve, (JSApplyPropertyElement) peek);
  }

  /**
   * True for elements with an initializer, a declared type, or a parameter position.
   */
  private static boolean _lambda$evaluateDestructuringContainer$35(JSInitializerOwner e) {
    return e.hasOwnInitializer() ||
           e instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)e).getTypeElement() != null ||
           e instanceof JSParameterListElement;
  }

  private static boolean _lambda$addTypeFromVariableResolveResult$32(JSInitializerOwner owner) {
    return owner.hasOwnInitializer();
  }

  private static boolean _lambda$addTypeFromVariableResolveResult$31(JSInitializerOwner owner) {
    return owner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)owner).getTypeElement() != null;
  }

  private boolean _lambda$processFunction$27(@NotNull JSFunction function, JSApplyContextElement pop) {
    JSExpression methodExpression = null;
    boolean isNewCall = pop instanceof JSApplyInstanceContextElement;

    if (pop instanceof JSApplyCallElement) {
      methodExpression = ((JSApplyCallElement)pop).getMethodExpression();
    } else if (pop instanceof JSApplyInstanceContextElement) {
      JSNewExpression newExpression = ((JSApplyInstanceContextElement)pop).getNewExpression();
      methodExpression = newExpression != null ? newExpression.getMethodExpression() : null;
    }
    JSType jsType = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(), getContextualExpectedTypeKind());

    boolean hasSomeTypeInner = false;
    // Outside TypeScript, a non-restrictive return type is replaced by the types of the object
    // literals the function returns, if there are any.
    if (!JSTypeUtils.isRestrictiveType(jsType) &&
        !DialectDetector.isTypeScript(function)) {
      Collection<JSObjectLiteralExpression> objectLiterals = JSStubBasedPsiTreeUtil.findReturnedExpressions(function, JSObjectLiteralExpression.class);
      for (JSObjectLiteralExpression objectLiteral : objectLiterals) {
        addTypeFromObjectLiteralExpression(objectLiteral, false);
      }
      if (!objectLiterals.isEmpty()) {
        hasSomeTypeInner = true;
        jsType = null;
      }
    }
    // For `new F()`, void, undefined and primitive results are dropped, and the type named after F
    // is put first. For example, a return of `undefined|X` becomes `F|X`, and no return type at
    // all becomes `F`.
    if (isNewCall && (jsType != null || !hasSomeTypeInner)) {
      JSType typeFromConstructorName = getTypeFromConstructorName(function);
      if (typeFromConstructorName != null) {
        List<JSType> types = jsType instanceof JSCompositeTypeImpl ?
          ((JSCompositeTypeImpl)jsType).getTypes() :
          Collections.singletonList(jsType != null ? jsType : typeFromConstructorName);
        List<JSType> newTypes = ContainerUtil.filter(types, (type) -> _lambda$null$26(type));
        if (newTypes.size() < types.size()) {
          newTypes.add(0, typeFromConstructorName);
        }

        jsType = JSCompositeTypeImpl.getCommonType(newTypes, typeFromConstructorName.getSource(), false);
      }
    }

    if (!isNewCall) {
      JSQualifiedName namespace = function.getJSNamespace().getQualifiedName();

      // Plain calls of functions in the jQuery namespace also get the jQuery type.
      if (namespace instanceof JSQualifiedNameImpl && ((JSQualifiedNameImpl)namespace).matches("jQuery")) {
        addJQueryType(function);
      }
    }

    if (jsType != null) {
      // Generics are bound against the call's method expression. That expression is null when the
      // applied element is neither a call nor a new expression.
      jsType = JSDialectSpecificHandlersFactory.forElement(methodExpression).getGenericTypeEvaluator().evaluateGenerics(jsType, methodExpression, function);
      addType(jsType, null);
      hasSomeTypeInner = true;
    }
    // True when at least one type was added.
    return hasSomeTypeInner;
  }

  /**
   * Keeps non-primitive types, including JSPrimitiveType values whose isPrimitive is false.
   */
  private static boolean _lambda$null$26(JSType type) {
    return !(type instanceof JSVoidType) && !(type instanceof JSUndefinedType) && (!(type instanceof JSPrimitiveType) ||
                                                                                    !((JSPrimitiveType)type).isPrimitive());
  }

  /**
   * Skips a named type that refers to the exported element itself. It always returns true so the
   * walk continues.
   */
  private boolean _lambda$null$21(PsiElement finalExportedElement, JSType typeComponent) {
    if (typeComponent instanceof JSNamedType &&
        finalExportedElement instanceof JSElementBase &&
        typeComponent.getTypeText().equals(((JSElementBase)finalExportedElement).getQualifiedName())) {
      return true;
    }
    addType(typeComponent, null);
    return true;
  }

  private static JSStringLiteralTypeImpl _lambda$doEvaluateTypes$12(JSTypeSource typeSource, String v) {
    return new JSStringLiteralTypeImpl(v, false, typeSource);
  }

  /**
   * The result is computed with the element's own file as target and is dropped on any PSI
   * modification.
   */
  private static CachedValueProvider.Result _lambda$static$0(PsiElement param) {
    JSTypeEvaluationProcessor typeProcessor = new JSTypeFromResolveResultProcessor(new JSSimpleTypeProcessor());

    PsiFile targetFile = param.getContainingFile();
    doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, param, JSEvaluationPlace.DEFAULT);

    JSTypeEvaluationResult type = typeProcessor.getResult();
    return CachedValueProvider.Result.create(type, PsiModificationTracker.MODIFICATION_COUNT);
  }
}
