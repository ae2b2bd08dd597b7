/*
 * Holds a named JavaScript or TypeScript type as its raw source text and resolves it lazily
 * through the dialect's import handler, using the type's source element as scope. resolveType
 * fills in the qualified name and the TypeScript details (alias target, enum, local, abstract).
 * For TypeScript sources the flag getters trigger it first. Assignability and equivalence compare
 * resolved names and keep per-type and per-check caches in a shared ProcessingContext. Typedef
 * expansion is memoized there by qualified name. Copies made for a new source either carry the
 * resolution data over or resolve again later against the new source.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeImpl extends JSNamedType {

    @NotNull
    private final String myType;
    /**
     * Stays null until resolveType succeeds; it is never set while the source element is missing
     * or invalid.
     */
    private String myResolvedType;
    /**
     * Either the parsed target of a TypeScript alias found during resolution, or the expanded
     * typedef that getTypedef caches on first use.
     */
    private JSType myTypedef;
    /**
     * Becomes true only after a resolution with a valid source element, so a failed attempt is
     * retried on the next call.
     */
    private boolean myIsResolved;
    private final boolean myInheritsFunction;
    private boolean myIsEnum;
    private boolean myIsLocal;
    private boolean myIsAbstract;

    /* package local */
    JSTypeImpl(@NotNull final String type, @NotNull final JSTypeSource source, @NotNull final JSTypeContext staticOrInstance,
               boolean inheritsFunction) {
        super(source, staticOrInstance);
        myType = type;
        myInheritsFunction = inheritsFunction;
    }

    /**
     * Runs the import-handler lookup at most once per successful resolution. With a null or
     * invalid source element it returns without marking anything resolved.
     */
    public void resolveType() {
        if (myIsResolved) {
            return;
        }

        final PsiElement resolveScope = getSource().getSourceElement();

        if (isSourceElementNotValid(resolveScope)) {
            return;
        }

        final JSImportHandler importHandler =
          JSDialectSpecificHandlersFactory.forElement(resolveScope).getImportHandler();
        final JSTypeResolveResult resolveResult = importHandler.resolveTypeName(myType, resolveScope);

        myResolvedType = resolveResult.getQualifiedName();
        // The TypeScript details are recorded before the resolved flag is set.
        setTypeScriptAdditionalParams(resolveResult);
        myIsResolved = true;
    }

    /**
     * Walks the resolved elements in order. The first type alias sets myTypedef and ends the scan,
     * so elements after it add no flags. A class whose namespace is not explicitly declared marks
     * the type local, and a TypeScript class also sets the abstract flag. These flags only
     * accumulate over the walk.
     */
    private void setTypeScriptAdditionalParams(JSTypeResolveResult resolveResult) {
        for (PsiElement element : resolveResult.getElements()) {
            if (element instanceof TypeScriptTypeAlias) {
                myTypedef = ((TypeScriptTypeAlias)element).getParsedTypeDeclaration();
                break;
            }

            if (element instanceof JSClass) {
                if (!((JSClass)element).isNamespaceExplicitlyDeclared()) myIsLocal = true;
                if (element instanceof TypeScriptClass) {
                    myIsAbstract = TypeScriptPsiUtil.isAbstractElement((TypeScriptClass)element);
                }
            }
            if (element instanceof TypeScriptEnum) {
                myIsEnum = true;
            }
        }
    }

    @Override
    @Nullable
    public JSClass resolveClass() {
        // Non-ECMA sources never resolve to a class here.
        if (!isEcma()) return null;

        ProgressManager.checkCanceled();
        // Used as the lookup name when there is no source element to resolve against.
        String resolvedQName = myType;
        final JSTypeSource source = getSource();
        final PsiElement sourceElement = source.getSourceElement();
        PsiElement element = null;
        if (sourceElement != null) {
            final JSImportHandler importHandler =
                    JSDialectSpecificHandlersFactory.forElement(getScope()).getImportHandler();
            final JSTypeResolveResult resolveResult = importHandler.resolveTypeName(myType, sourceElement);
            resolvedQName = resolveResult.getQualifiedName();
            // Only the first resolved element is kept; any others are ignored.
            for(PsiElement e: resolveResult.getElements()) {
                element = e;
                break;
            }
        }
        // Falls back to a project lookup by qualified name when resolution gave no element or
        // there was no source element.
        final PsiElement type = element != null ? element : JSResolveUtil.findType(resolvedQName, getScope(), true);
        return type instanceof JSClass ? (JSClass)type : null;
    }

    public boolean isEnum() {
        // For non-TypeScript sources no resolution happens, so the stored flag is returned as it
        // is.
        if (isTypeScript()) resolveType();
        return myIsEnum;
    }

    @NotNull
    public String getResolvedTypeText() {
        final PsiElement resolveScope = getSource().getSourceElement();

        // Without a valid source element, the unresolved raw text is returned instead of a
        // qualified name.
        if (isSourceElementNotValid(resolveScope)) return myType;

        if (!myIsResolved) {
            resolveType();
        }
        return myResolvedType;
    }

    private static boolean isSourceElementNotValid(final PsiElement resolveScope) {
        return resolveScope == null || !resolveScope.isValid();
    }

    @Nullable
    public static JSType fromElement(final PsiElement element, final PsiElement context) {
        JSType type = null;
        if (element instanceof JSVariable) {
            type = ((JSVariable)element).getType();
        }
        else if (element instanceof JSFunction) {
            type = JSFunctionImpl.getReturnTypeInContext(
                    (JSFunction)element, JSTypeUtils.getScopeInOriginalTree(context));
        }
        return type;
    }

    @NotNull
    public String getTypeText() {
        return myType;
    }

    @NotNull
    public String getTypeText(TypeTextFormat format) {
        // Both resolved and code formats use the qualified name.
        if (format == TypeTextFormat.RESOLVED || format == JSType.TypeTextFormat.CODE) {
            return getResolvedTypeText();
        }
        else if (format == JSType.TypeTextFormat.SERIALIZED) {
            // The serialized form is the raw text with double quotes escaped, then ^s for a static
            // context and then ^f for function inheritance. For example, a static type Foo that
            // inherits Function becomes Foo^s^f.
            String typeText = myType;
            typeText = typeText.replace("\"", JSNamedType.QUOTE_ESCAPE);
            if (isStaticOrInstance() == JSContext.STATIC) {
                typeText += "^s";
            }
            if (inheritsFunction()) {
                typeText += "^f";
            }

            return typeText;
        }

        // Every other format returns the raw, unresolved text.
        return getTypeText();
    }

    /**
     * Key for the qualified name cached in the per-type map that addToContextQualifierName stores
     * in the processing context.
     */
    private static final Key<String> ourQualifiedTypeNameKey = Key.create("qualified.type.name");

    /**
     * Key for the context-wide map from qualified name to expanded typedef, shared by all types
     * checked with the same context.
     */
    static Key<Map<String, JSType>> ourTypedefsExpandedKey = Key.create("typedefs.expanded");

    @Override
    public boolean isDirectlyAssignableType(@Nullable JSType elementType, @Nullable ProcessingContext processingContext) {
        if (this == elementType) {
            return true;
        }

        final String qualifiedTypeName = addToContextQualifierName(processingContext);
        // Typedef expansion applies only to explicitly declared types from non-ECMA sources.
        if ( isExplicitlyDeclared() && !isEcma()) {
            if (processingContext == null) {
                // A fresh context gives the typedef cache and the recursion markers somewhere to
                // live for this call.
                processingContext = new ProcessingContext();
            }
            final JSType typedef = getTypedef(qualifiedTypeName, processingContext);

            if (typedef != null && elementType != null) {
                String elementQualifiedTypeName = elementType.getResolvedTypeText();

                // If this pair of names is already being compared further up the stack, the answer
                // is true. This stops infinite recursion through self-referencing typedefs.
                if (!JSTypeCastUtil.startRecursiveTypesComparison(qualifiedTypeName, elementQualifiedTypeName, processingContext)) {
                    return true;
                }
                boolean result = typedef.isDirectlyAssignableType(elementType, processingContext);
                // The marker is cleared once the comparison is done, so the same pair can be
                // compared again later.
                JSTypeCastUtil.endRecursiveTypesComparison(qualifiedTypeName, elementQualifiedTypeName, processingContext);
                return result;
            }
        }

        final JSTypeCastUtil.AssignableResult directlyAssignableTypeCommon = JSTypeCastUtil.isDirectlyAssignableTypeCommon(
          this,
          elementType,
          processingContext);
        // A strict result from the common check is final; only a non-strict result falls through
        // to the named-type rules.
        if (directlyAssignableTypeCommon.isStrict()) {
            return directlyAssignableTypeCommon.isAssignable();
        }
        // This expects a null elementType to have been settled by the strict result above.
        assert elementType != null;
        if (getTypeContext() == JSTypeContext.STATIC && elementType instanceof JSTypeImpl && ((JSTypeImpl)elementType).getTypeContext() == JSTypeContext.STATIC) {
            // Between two static (constructor) types, a concrete target rejects an abstract
            // source. An abstract target, or a concrete source, goes on to the general check.
            if (!isAbstract() && ((JSTypeImpl)elementType).isAbstract()) return false;
        }
        return getTypeHelper().isAssignableToNamedType(this, elementType, processingContext);
    }

    @NotNull
    private String addToContextQualifierName(@Nullable ProcessingContext processingContext) {
        Map<Key, Object> cachesMap = processingContext != null ? (Map<Key, Object>)processingContext.get(this) : null;

        if (cachesMap == null && processingContext != null) {
            cachesMap = new THashMap<Key, Object>();
            processingContext.put(this, cachesMap);
        }

        String qualifiedTypeName = ourQualifiedTypeNameKey.get(cachesMap);
        if (qualifiedTypeName == null) {
            resolveType();
            qualifiedTypeName = getResolvedTypeText();
            ourQualifiedTypeNameKey.set(cachesMap, qualifiedTypeName);
        }
        return qualifiedTypeName;
    }

    @Override
    public boolean isEquivalentTo(JSType type, ProcessingContext processingContext) {
        if (JSTypeCastUtil.isEquivalentCommon(this, type, processingContext)) {
            return true;
        }
        if (!(type instanceof JSTypeImpl)) {
            return false;
        }
        final JSTypeImpl jsType = (JSTypeImpl)type;

        // Equal qualified names are enough unless either side is local. Then both must come from
        // the same source element, so two local classes with the same name in different scopes are
        // not equivalent.
        final boolean areEquals = getResolvedTypeText().equals(type.getResolvedTypeText());
        if (!areEquals) return false;
        if (!myIsLocal && !jsType.myIsLocal) return true;

        return getSource().getSourceElement() == jsType.getSource().getSourceElement();
    }

    @Nullable
    public JSType getTypedef(@Nullable String qualifiedTypeName, @Nullable final ProcessingContext processingContext) {
        if (qualifiedTypeName == null) qualifiedTypeName = getResolvedTypeText();
        Map<String, JSType> evaluatedTypedefs = processingContext == null ? null : processingContext.get(ourTypedefsExpandedKey);

        if (processingContext != null && evaluatedTypedefs == null) {
            processingContext.put(ourTypedefsExpandedKey, (evaluatedTypedefs = new THashMap<String, JSType>()));
        }
        final JSType result;
        if (processingContext != null && evaluatedTypedefs.containsKey(qualifiedTypeName)) {
            result = evaluatedTypedefs.get(qualifiedTypeName);
        } else {
            resolveType();
            // An alias target found during resolution is used first. Otherwise the typedef is
            // expanded by name and stored on the instance, so later calls with a different name
            // still return this first result when no context cache applies.
            if (myTypedef == null) {
                myTypedef = JSTypeEvaluateManager.expandTypedefs(getScope(), qualifiedTypeName);
            }
            result = myTypedef;
        }
        if (processingContext != null) evaluatedTypedefs.put(qualifiedTypeName, result);
        return result;
    }

    @Override
    public void accept(JSRecursiveTypeVisitor visitor) {
        visitor.visitJSTypeImpl(this);
    }

    public boolean inheritsFunction() {
        return myInheritsFunction;
    }

    @NotNull
    public JSType copyWithNewSource(@NotNull JSTypeSource source) {
        return copyWithNewSource(source, false);
    }

    /**
     * When resolved, or when doResolve is true and resolution succeeds, the resolution data is
     * copied so the copy never re-resolves against the new source. Otherwise the copy resolves
     * lazily against the new
     * source.
     */
    public JSTypeImpl copyWithNewSource(JSTypeSource source, boolean doResolve) {
        if (myIsResolved || doResolve) {
            // With doResolve, resolution runs against the current source. If it fails, the copy
            // still gets myIsResolved false and resolves lazily.
            resolveType();
            JSTypeImpl result = new JSTypeImpl(getTypeText(), source, getTypeContext(), myInheritsFunction);
            result.myIsResolved = myIsResolved;
            result.myResolvedType = myResolvedType;
            result.myIsEnum = myIsEnum;
            result.myTypedef = myTypedef;
            result.myIsLocal = myIsLocal;
            result.myIsAbstract = myIsAbstract;
            return result;
        } else {
            return new JSTypeImpl(getTypeText(), source, getTypeContext(), myInheritsFunction);
        }
    }

    @Override
    @NotNull
    public JSType substitute() {
        return resolveQualifiedType(this);
    }

    /**
     * Non-TypeScript types come back unchanged. A TypeScript type resolving to exactly one alias
     * with a parsed declaration becomes that declaration, with generic arguments applied for
     * generic types. Every other case is built from all resolved elements.
     */
    public static  JSType resolveQualifiedType(JSTypeBaseImpl type) {
        if (!type.getSource().isTypeScript()) {
            return type;
        }

        final Collection<? extends PsiElement> elements = TypeScriptTypeParser.resolveElementsByType(type);
        PsiElement resolvedElement = ContainerUtil.getFirstItem(elements);
        // Requiring a single element sends ambiguous or merged declarations to buildResolvedType
        // instead of picking one alias.
        if (resolvedElement != null && resolvedElement instanceof TypeScriptTypeAlias && elements.size() == 1) {
            final JSType parsedTypeDeclaration = ((TypeScriptTypeAlias)resolvedElement).getParsedTypeDeclaration();
            if (parsedTypeDeclaration != null) {
                JSType qualifiedType = parsedTypeDeclaration;
                if (type instanceof JSGenericTypeImpl) {
                    Map<String, JSType> generics = JSTypeCastUtil.collectGenericsFroApplying(
                            (JSGenericTypeImpl)type,(TypeScriptTypeAlias)resolvedElement);
                    qualifiedType = JSTypeUtils.applyGenericArguments(qualifiedType, generics);
                }
                return qualifiedType;
            }
        }
        return TypeScriptTypeParser.buildResolvedType(elements, type);
    }

    public boolean isLocal() {
        if (isTypeScript()) resolveType();
        return myIsLocal;
    }

    public boolean isAbstract() {
        if (isTypeScript()) resolveType();
        return myIsAbstract;
    }

    @Override
    @NotNull
    public JSRecordType asRecordType() {
        // The record view is rebuilt on every call and not cached.
        return asRecordTypeNoCache();
    }
}
