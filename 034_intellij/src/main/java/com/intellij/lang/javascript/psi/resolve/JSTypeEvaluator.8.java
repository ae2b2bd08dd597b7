package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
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
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Drives type evaluation for one JS element. A thread-local recursion guard is shared by every
 * evaluator on the thread, so nested evaluations see each other's in-progress items.
 */
public class JSTypeEvaluator {

    /**
     * Passed to addNamespace instead of the definition when a doc comment carries a namespace tag.
     */
    protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

    /**
     * Holds a guard only while a runWithRecursionGuard call is active on this thread. Otherwise it
     * holds null.
     */
    private static final ThreadLocal<JSRecursionGuard> recursionGuardHolder = new ThreadLocal<>();

    protected final JSEvaluateContext myContext;
    protected final JSTypeProcessor myTypeProcessor;

    /**
     * Requires a JSProperty; any other JSElement fails the cast. Literal types are widened before
     * enum literals are expanded.
     */
    @Nullable
    private static JSType getWidenedPropertyType(final JSElement property) {
        return JSTypeUtils.expandEnumLiteralIfNeeded(JSTypeUtils.widenLiteralTypes(((JSProperty) property).getJSType()));
    }

    /**
     * Returns null when the property has neither a plain name nor a computed name. When
     * evaluatePropertyTypes is false the type stays null, unless the property is an accessor.
     */
    @Nullable
    private JSRecordType.PropertySignature getTypeMemberFromSimplePropertyValue(@NotNull JSProperty property,
                                                                                boolean evaluatePropertyTypes) {
        String name = property.getName();

        // A computed key such as [key] falls back to its name with the brackets removed.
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

        // Applied even when no type was evaluated, so an accessor always gets some type.
        type = modifyTypeIfAccessor(property, type);

        return new JSRecordTypeImpl.PropertySignatureImpl(name, type, false, property);
    }

    /**
     * A getter yields its function's return type and a setter yields its first parameter's type. A
     * non-accessor is returned unchanged. Any other case, including a null type or a setter with
     * no parameters, becomes any.
     */
    @Nullable
    private static JSType modifyTypeIfAccessor(@NotNull JSProperty property, @Nullable JSType type) {
        boolean isGetter = property.isGetProperty();
        boolean isSetter = property.isSetProperty();

        if (!isGetter && !isSetter) return type;

        if (type instanceof JSFunctionTypeImpl) {
            if (isGetter) {
                return ((JSFunctionTypeImpl)type).getReturnType();
            }
            List<JSParameterTypeDecorator> parameters = ((JSFunctionTypeImpl)type).getParameters();

            if (parameters.size() >= 1) return parameters.get(0).getSimpleType();
        }

        return JSAnyType.get(JSTypeSourceFactory.createTypeSource(property, false));
    }

    private JSType getObjectLiteralPropertyValueType(@Nullable JSExpression literalValue) {
        return getExpressionTypeWithGuard(literalValue, true);
    }

    /**
     * Adds the declared type, any companion export alias types, the initializer's type, and a
     * namespace for the definition. When nothing is found, it marks the element unknown.
     */
    protected void addTypeFromDefExpr(@NotNull final JSDefinitionExpression psiElement) {
        JSType jsType = psiElement.getJSType();

        if (jsType != null) {
            addType(jsType, psiElement);
            if (jsType instanceof JSReferenceType && CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement))) {
                // e.g. /** @typedef {...} */ exports.A;
                // so we need to collect stronger type from companion type with name 'exports.A'
                String referencedName = ((JSReferenceType)jsType).getReferencedName();
                JSQualifiedNameImpl name = JSQualifiedNameImpl.create(referencedName, null);
                JSTypeSource source = JSTypeSourceFactory.createTypeSource(psiElement, true);
                for (FrameworkIndexingHandler indexingHandler : FrameworkIndexingHandler.getExtensions(psiElement)) {
                    JSType companionType = indexingHandler.getExportsInnerAliasType(name, source);
                    if (companionType != null) {
                        addType(companionType, psiElement);
                    }
                }
            }

            // A strict declared type is final, so the initializer and namespace steps are skipped.
            if (jsType.getSource().isStrict()) return;
        }

        final JSExpression initializer = psiElement.getInitializerOrStub();

        JSFunctionExpression functionExpression = (initializer instanceof JSFunctionExpression) ? (JSFunctionExpression)initializer : null;
        // A function initializer is only evaluated as a call when there are context elements to
        // apply. If that processing succeeds, nothing else is added.
        boolean canHaveType = functionExpression != null && !myContext.isJSElementsToApplyEmpty();

        if (canHaveType && processFunction(functionExpression)) return;

        // Initializers of export namespaces are evaluated even when the type is being guessed.
        boolean evaluateInitializer = !myContext.isTypeGuessed() || CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement));
        if (evaluateInitializer) {
            boolean initializerProcessed = false;

            if (isAstAccessAllowed(psiElement)) {
                final JSExpression expr = JSPsiImplUtils.getRightmostOperand(psiElement);
                if (expr != null) {
                    evaluateCachedTypes(expr);
                    initializerProcessed = true;
                }
            } else {
                if (initializer != null) {
                    getEvaluationContext().withAstAccessForbidden(() -> evaluateCachedTypes(initializer));
                }
            }

            if (!initializerProcessed) {
                tryAddTypeFromInitializerReference(psiElement);
            }
        }

        String type = psiElement.getQualifiedName();
        boolean explicitType = false;

        if (psiElement.isNamespaceExplicitlyDeclared() && type != null) {
            // Instance context when the innermost applied element is a new-expression; otherwise
            // static.
            final JSContext jsContext = myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement ? JSContext.INSTANCE : JSContext.STATIC;
            final JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(psiElement);

            explicitType = comment != null && comment.hasNamespaceTag();

            final JSQualifiedNameImpl name = JSQualifiedNameImpl.fromQualifiedName(type);
            final boolean isLocal = CommonJSUtil.isExportNamespace(name);
            final PsiElement source = comment != null ? comment : psiElement;
            JSNamespace namespace = JSNamedTypeFactory.createNamespace(name, jsContext, source, explicitType, true, isLocal);
            addNamespace(namespace, explicitType ? EXPLICIT_TYPE_MARKER_ELEMENT : psiElement);
        }

        // Marked unknown only when there was no declared type, no applicable function initializer
        // and no namespace tag.
        if (!canHaveType && jsType == null && !explicitType) {
            myTypeProcessor.setUnknownElement(psiElement);
        }
    }

    /**
     * Returns true only when the initializer text resolves locally to a named element, which is
     * then evaluated under the recursion guard. Unsupported element kinds and quoted literals give
     * false.
     */
    protected boolean tryAddTypeFromInitializerReference(@NotNull final PsiElement resolveResult) {
        final String initializerReference = resolveResult instanceof JSDefinitionExpression
                                            ? ((JSDefinitionExpression)resolveResult).getInitializerReference()
                                            : resolveResult instanceof JSProperty
                                              ? ((JSProperty)resolveResult).getInitializerReference()
                                              : resolveResult instanceof JSVariable
                                                ? ((JSVariable)resolveResult).getLiteralOrReferenceInitializerText()
                                                : resolveResult instanceof JSExportAssignment
                                                  ? ((JSExportAssignment)resolveResult).getInitializerReference()
                                                  : null;
        // Quoted text is a string literal, not a name, so there is nothing to resolve.
        if (initializerReference == null || StringUtil.isQuotedString(initializerReference)) return false;
        PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(initializerReference, resolveResult);
        if (localResolve instanceof JSNamedElement) {
            processItem(localResolve, JSEvaluationPlace.DEFAULT, (PsiElement e) -> addTypeFromResolveResult(e));
            return true;
        }
        return false;
    }

    @NotNull
    protected JSExpectedTypeKind getContextualExpectedTypeKind() {
        return JSExpectedTypeKind.CONTEXTUAL;
    }

    private void simpleEvalType(final JSExpression rawqualifier, JSExpression lOperand) {
        JSType evaluatedType = getExpressionTypeInContext(lOperand);
        if (evaluatedType != null) {
            addType(evaluatedType, rawqualifier);
        } else {
            myTypeProcessor.setUnknownElement(rawqualifier);
        }
    }

    /**
     * A false result means element and place were already being evaluated on this thread. A
     * QualifiedItemProcessor is then marked Undefined instead of resolved.
     */
    protected <T extends PsiElement> boolean processItem(@NotNull T element, @NotNull JSEvaluationPlace place, @NotNull Consumer<T> runnable) {
        final boolean processed = processWithEvaluationGuard(element, place, runnable);

        if (!processed) {
            if (myTypeProcessor instanceof QualifiedItemProcessor) {
                ((QualifiedItemProcessor)myTypeProcessor).resolved = QualifiedItemProcessor.TypeResolveState.Undefined;
            }
            return false;
        }
        return true;
    }

    /**
     * True when no guard is active on the thread, or when this element is not in progress at this
     * place.
     */
    public static boolean canProcessWithEvaluationGuard(@NotNull PsiElement element, @NotNull JSEvaluationPlace place) {
        final JSRecursionGuard context = recursionGuardHolder.get();
        return context == null || !context.isAlreadyProcessingItem(element, place);
    }

    /**
     * Skips the runnable and returns false if element and place are already in progress, which
     * stops cycles such as a = b; b = a. The item is removed in finally, so an exception cannot
     * leave it marked.
     */
    public static <T extends PsiElement> boolean processWithEvaluationGuard(@NotNull T element,
                                                                            @NotNull final JSEvaluationPlace place,
                                                                            @NotNull Consumer<T> runnable) {
        return runWithRecursionGuard(context -> {
            if (context.isAlreadyProcessingItem(element, place)) return false;

            try {
                context.addProcessingItem(element, place);
                runnable.accept(element);
                return true;
            } finally {
                context.removeProcessingItem(element, place);
            }
        });
    }

    /**
     * Only the outermost call creates and later clears the guard; nested calls reuse it. Without
     * the created flag, an inner call would wipe the guard its caller still needs.
     */
    public static boolean runWithRecursionGuard(@NotNull Function<JSRecursionGuard, Boolean> runnable) {
        JSRecursionGuard context = recursionGuardHolder.get();

        boolean created = false;

        if (context == null) {
            context = new JSRecursionGuard();
            recursionGuardHolder.set(context);
            created = true;
        }

        try {
            return runnable.apply(context);
        } finally {
            if (created) recursionGuardHolder.set(null);
        }
    }

    @Contract("null,_->null")
    public static JSType getExpressionTypeWithGuard(@Nullable JSExpression expression, @NotNull JSEvaluationPlace place) {
        if (expression == null) return null;

        return JSResolveUtil.getElementJSType(expression, place);
    }

    @Nullable
    public JSType getExpressionTypeWithGuard(@Nullable JSExpression expression, boolean widenIfNeeded) {
        if (expression == null) {
            return null;
        }
        JSType jsType = getExpressionTypeInContext(expression);
        // Widening by contextual type happens only on request and depends on whether the
        // expression is TypeScript.
        return widenIfNeeded ? widenExpressionTypeByContextualType(expression, DialectDetector.isTypeScript(expression), jsType) : jsType;
    }

    /**
     * A property element on top of the apply stack comes from destructuring. It is removed while
     * the named member is looked up in the resolved element.
     */
    protected void applyContextAndProcessResolvedElement(@NotNull PsiElement resolve) {
        if (myContext.peekJSElementToApply() instanceof JSApplyPropertyElement) {
            myContext.processWithoutTopJSElementToApply(peek -> applyDestructuringPropertyAndProcessResolvedElement(resolve, (JSApplyPropertyElement)peek));
        }
        else {
            myTypeProcessor.processResolvedElement(resolve, myContext);
        }
    }

    private boolean applyDestructuringPropertyAndProcessResolvedElement(@NotNull final PsiElement resolve, @NotNull JSApplyPropertyElement property) {
        String name = property.getName();
        JSResolveProcessorBase processor = new JSResolveProcessorBase(name) {
            @Override
            public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
                // Elements without a name are accepted. Named ones must match the destructured
                // property name. Returning true keeps the search going, so every match contributes
                // a type.
                if (!(element instanceof JSPsiNamedElementBase) || name.equals(((JSPsiNamedElementBase)element).getName())) {
                    JSTypeEvaluator.processWithEvaluationGuard(element, JSEvaluationPlace.EXPORTED_ELEMENT, JSTypeEvaluator.this::addTypeFromResolveResult);
                }
                return true;
            }
        };

        PsiElement place = myContext.getProcessedExpression();
        if (place == null) place = resolve;

        // A fresh context for the target file is used, so the outer apply stack does not leak into
        // the member lookup.
        return QualifiedItemProcessor
            .processResolvedElement(resolve, new JSEvaluateContext(myContext.targetFile), processor, place);
    }

    private <T extends PsiElement> boolean evaluateWithComplexityCheck(@NotNull T element,
                                                                       @NotNull JSEvaluationPlace place,
                                                                       @NotNull Consumer<T> runnable) {
        return getComplexityTracker().runComplexTask(() -> processItem(element, place, runnable));
    }

    /**
     * Must only be called while a recursion guard is active on this thread; otherwise get()
     * returns null.
     */
    @NotNull
    private JSEvaluatorComplexityTracker getComplexityTracker() {
        return recursionGuardHolder.get().getComplexityTracker();
    }

    protected boolean isAstAccessAllowed(@NotNull PsiElement context) {
        return isAstAccessAllowed(context, false);
    }

    /**
     * Both the context must allow AST access and the element must be in the current file, unless
     * allowAccessInNonTargetFile is set.
     */
    protected boolean isAstAccessAllowed(@NotNull PsiElement context, boolean allowAccessInNonTargetFile) {
        return myContext.isAstAccessAllowed() && (allowAccessInNonTargetFile || isFromCurrentFile(context));
    }

    /**
     * Adds the function's return type for the call or new-expression being applied. Returns
     * whether any type was added.
     */
    private boolean addTypeFromPoppedContext(JSFunction function, JSApplyContextElement pop) {
        JSExpression methodExpression = null;
        boolean isNewCall = pop instanceof JSApplyInstanceContextElement;

        if (pop instanceof JSApplyCallElement) {
            methodExpression = ((JSApplyCallElement)pop).getMethodExpression();
        }
        else if (pop instanceof JSApplyInstanceContextElement) {
            JSNewExpression newExpression = ((JSApplyInstanceContextElement)pop).getNewExpression();

            methodExpression = newExpression != null ? newExpression.getMethodExpression() : null;
        }

        JSType jsType = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(), getContextualExpectedTypeKind());

        // For new, void, undefined and primitive return parts cannot be the instance. If any are
        // dropped, the constructor-name type is put first. For example, number|Foo becomes Foo
        // plus the constructor type. With no return type, the constructor type alone is used.
        if (isNewCall) {
            JSType typeFromConstructorName = getTypeFromConstructorName(function);
            if (typeFromConstructorName != null) {
                List<JSType> types = jsType instanceof JSCompositeTypeImpl ?
                                     ((JSCompositeTypeImpl)jsType).getTypes() : Collections.singletonList(jsType != null ? jsType : typeFromConstructorName);
                List<JSType> newTypes =
                    ContainerUtil.filter(types, type -> !(type instanceof JSVoidType) && !(type instanceof JSUndefinedType) &&
                                                        (!(type instanceof JSPrimitiveType) || !((JSPrimitiveType)type).isPrimitive()));
                if (newTypes.size() < types.size()) {
                    newTypes.add(0, typeFromConstructorName);
                }
                jsType = JSCompositeTypeImpl.getCommonType(newTypes, typeFromConstructorName.getSource(), false);
            }
        }

        if (!isNewCall) {
            final JSQualifiedName ns = function.getJSNamespace().getQualifiedName();

            if (ns instanceof JSQualifiedNameImpl) {
                if (((JSQualifiedNameImpl)ns).matches("jQuery")) {
                    addJQueryType(function);
                }
            }
        }

        boolean hasSomeTypeInner = false;
        if (jsType != null) {
            // Generics are bound using the call site's method expression. That expression is null
            // when the context is neither a call nor a new-expression with one.
            jsType = JSDialectSpecificHandlersFactory.forElement(methodExpression).getGenericTypeEvaluator().evaluateGenerics(jsType, methodExpression, function);
            addType(jsType, null, true);
            hasSomeTypeInner = true;
        }
        return hasSomeTypeInner;
    }

    /**
     * Parameters always count, even without an initializer or a type annotation.
     */
    private static boolean hasInitializerOrDeclaredType(JSInitializerOwner e) {
        return e.hasOwnInitializer() ||
               (e instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)e).getTypeElement() != null) ||
               e instanceof JSParameterListElement;
    }

    private static boolean ownsInitializer(final JSInitializerOwner owner) {
        return owner.hasOwnInitializer();
    }

    private static boolean hasTypeElement(final JSInitializerOwner owner) {
        if (owner instanceof JSTypeDeclarationOwner) {
            if (((JSTypeDeclarationOwner)owner).getTypeElement() != null) return true;
        }
        return false;
    }

    private static JSStringLiteralTypeImpl createStringLiteralType(final JSTypeSource typeSource, final String v) {
        return new JSStringLiteralTypeImpl(v, false, typeSource);
    }

}
