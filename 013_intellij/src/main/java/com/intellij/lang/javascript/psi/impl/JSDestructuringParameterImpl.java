/*
 * PSI element for a function parameter written as a destructuring pattern, such as function f({a,
 * b} = {}). Its name is the pattern's text. The optional and rest flags come from the stub when
 * one is attached, or else from the default value and the ? and ... tokens in the syntax tree.
 * getType prefers an explicit annotation. Next it builds a structural type from the pattern: a
 * record type for object patterns, or an array of the elements' common type for array patterns.
 * After that it uses a typeof of the initializer in TypeScript, and finally any. Most of the
 * declaration-interface methods return fixed answers, because a pattern parameter has no single
 * identifier, namespace or modifiers of its own.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringParameterStubImpl;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDestructuringParameterImpl extends JSDestructuringElementImpl<JSDestructuringParameterStubImpl> implements JSDestructuringParameter,
                                                                                                                          StubBasedPsiElement<JSDestructuringParameterStubImpl> {
    public JSDestructuringParameterImpl(ASTNode node) {
        super(node);
    }

    public JSDestructuringParameterImpl(JSDestructuringParameterStubImpl stub) {
        super(stub, JSStubElementTypes.DESTRUCTURING_PARAMETER);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        // This reuses the base element's visitor callback, so visitors see it the same way as any
        // other destructuring element.
        if (visitor instanceof JSElementVisitor) {
            ((JSElementVisitor)visitor).visitJSDestructuringElement(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @Override
    public @Nullable String getName() {
        JSDestructuringContainer target = getTarget();

        // For function f({a, b}) the name is the text "{a, b}", spaces and all.
        return target == null ? null : target.getText();
    }

    @Override
    public boolean isOptional() {
        JSDestructuringParameterStubImpl stub = getGreenStub();

        if (stub != null) {
            // The stub stores the optional flag, so this avoids loading the syntax tree.
            return stub.isOptional();
        }

        // A parameter is optional if it has a default value, as in {a} = {}, or a ? token, as in
        // {a}?: T.
        return getInitializer() != null || getNode().findChildByType(JSTokenTypes.QUEST) != null;
    }

    @Override
    public boolean isRest() {
        JSDestructuringParameterStubImpl parameterStub = getGreenStub();

        if (parameterStub != null) {
            return parameterStub.isRest();
        }

        // A ... token marks a rest parameter, as in ...[a, b].
        return getNode().findChildByType(JSTokenTypes.DOT_DOT_DOT) != null;
    }

    @Override
    public @Nullable JSFunction getDeclaringFunction() {
        JSElement owner = JSParameterImpl.getOwner(this);
        // An owner that is not a function, or no owner at all, yields null.
        return owner instanceof JSFunction ? (JSFunction)owner : null;
    }

    @Override
    public @NotNull JSParameterTypeDecorator getTypeDecorator() {
        // The type and both flags are recomputed on every call, using the methods of this class.
        return new JSParameterTypeDecoratorImpl(getType(), isOptional(), isRest(), true);
    }

    @Override
    public @Nullable JSType getTypeIncludingOverridden() {
        // Overriding declarations are not consulted; this gives the same result as getType.
        return getType();
    }

    @Override
    public @Nullable JSExpression getInitializer() {
        return JSPsiImplUtils.getInitializer(getNode());
    }

    @Override
    public @Nullable JSType getType() {
        // The order is: explicit annotation, then the pattern's shape, then the initializer, then
        // any.
        final JSTypeDeclaration element = getTypeElement();

        if (element != null) {
            return TypeScriptTypeParser.buildTypeFromTypeScript(element);
        }

        JSElement target = getTarget();

        if (target != null) {
            // buildElement never returns null, so whenever a target exists the initializer is
            // never consulted.
            return buildElement(this, target);
        }

        final JSExpression initializer = getInitializer();
        if (initializer != null) {
            return buildTypeFromInitializerIfTypeScript(initializer);
        }

        // Reached only when there is no annotation, no target and no initializer.
        return JSAnyType.get(this, true);
    }

    @Override
    public @Nullable JSElement getDeclarationElement() {
        return getTarget();
    }

    /** A parameter is local to its function and is never a constant or block-scoped declaration. */
    @Override
    public boolean isConst() {
        return false;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean hasBlockScope() {
        return false;
    }

    @Override
    public @Nullable JSExpression getInitializerOrStub() {
        // There is no stub-backed path here, so the syntax tree is always read.
        return getInitializer();
    }

    @Override
    public @Nullable String getLiteralOrReferenceInitializerText() {
        JSExpression initializer = getInitializer();
        // Only a plain literal or reference gives text: = 5 gives "5", while = foo() gives null.
        return initializer instanceof com.intellij.lang.javascript.psi.JSLiteralExpression ||
               initializer instanceof com.intellij.lang.javascript.psi.JSReferenceExpression ? initializer.getText() : null;
    }

    /** The pattern declares several names: there is no one name identifier. */
    @Override
    public @Nullable com.intellij.psi.PsiElement getNameIdentifier() {
        return null;
    }

    @Override
    public @Nullable com.intellij.lang.javascript.psi.ecmal4.JSAttributeList getAttributeList() {
        return com.intellij.psi.util.PsiTreeUtil.getChildOfType(this, com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.class);
    }

    @Override
    public @NotNull com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.AccessType getAccessType() {
        com.intellij.lang.javascript.psi.ecmal4.JSAttributeList attributeList = getAttributeList();
        // A parameter with no attribute list counts as public.
        return attributeList == null ? com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.AccessType.PUBLIC : attributeList.getAccessType();
    }

    /** A parameter has no namespace: its qualified name is its name. */
    @Override
    public @Nullable String getQualifiedName() {
        return getName();
    }

    @Override
    public @Nullable com.intellij.lang.javascript.psi.JSQualifiedName getNamespace() {
        return null;
    }

    @Override
    public boolean isNamespaceExplicitlyDeclared() {
        return false;
    }

    @Override
    public @NotNull com.intellij.lang.javascript.psi.JSNamespace getJSNamespace() {
        // The namespace is created with a null name in this element's context.
        return com.intellij.lang.javascript.psi.types.JSNamedTypeFactory.createNamespace(null, com.intellij.lang.javascript.index.JSSymbolUtil.getContext(this), this, false);
    }

    @Override
    public @Nullable com.intellij.lang.javascript.psi.types.JSContext getJSContext() {
        return getJSNamespace().getJSContext();
    }

    @Override
    public boolean isDeprecated() {
        return false;
    }

    @Override
    public @NotNull com.intellij.lang.javascript.psi.JSElementBase.ClassOrInterface isClassOrInterface() {
        return com.intellij.lang.javascript.psi.JSElementBase.ClassOrInterface.NONE;
    }

    private static JSType buildDestructuringObject(@NotNull JSElement context, @NotNull JSDestructuringObject object) {
        // Each property with a non-empty name becomes one record member; properties whose name is
        // null or empty are skipped.
        List<JSRecordType.TypeMember> member = ContainerUtil.newArrayList();

        for (JSDestructuringProperty property : object.getProperties()) {
            final String name = property.getName();

            if (!StringUtil.isEmpty(name)) {
                JSInitializerOwner element = property.getDestructuringElement();
                final JSType type = buildElement(context, element);
                // A member is optional when it has no destructuring element, when that element has
                // a default, or when it is an optional parameter. For {a, b = 1}, if each property
                // has an element, a is required and b is optional.
                boolean optional = element == null || element.getInitializer() != null;
                optional |= (element instanceof JSParameter && ((JSParameter)element).isOptional());
                member.add(new JSRecordTypeImpl.PropertySignatureImpl(name, type, optional, element));
            }
        }

        return new JSRecordTypeImpl(JSTypeSourceFactory.createTypeSource(object, true), member);
    }

    /**
     * Nested object and array patterns recurse into their builders. A plain parameter keeps its
     * own type only outside TypeScript and only when that type is non-null. Every other case,
     * including a null element, yields any.
     */
    private static @NotNull JSType buildElement(@NotNull JSElement context, @Nullable JSElement element) {
        if (element instanceof JSDestructuringObject) {
            JSType type = buildDestructuringObject(context, (JSDestructuringObject)element);
            return type;
        } else if (element instanceof JSDestructuringArray) {
            JSType type = buildDestructuringArray(context, (JSDestructuringArray)element);
            return type;
        } else if (element instanceof JSParameter && !DialectDetector.isTypeScript(context)) {
            final JSType type = ((JSParameter)element).getType();
            if (type != null) {
                return type;
            }
        }

        JSAnyType type = JSAnyType.get(context, true);
        return type;
    }

    private static JSType buildDestructuringArray(@NotNull JSElement context, @NotNull JSDestructuringArray element) {
        JSInitializerOwner[] elements = element.getElements();
        // Holes (null slots) are dropped before typing, so [x, , y] contributes only x and y. Each
        // provider builds its element's type lazily, when getCommonType asks for it.
        List<JSTypeUtils.TypeProvider> providers = Arrays.stream(elements).filter(el -> el != null).map(el -> {
            return (JSTypeUtils.TypeProvider)() -> {
                return buildElement(context, el);
            };
        }).collect(Collectors.toList());

        // The common type of all element types becomes the array's element type; for example,
        // nested patterns [{a}, {a}] give an array of the shared record type.
        JSType commonType = JSTypeUtils.getCommonType(providers, context, true);

        return new JSArrayTypeImpl(commonType, JSTypeSourceFactory.createTypeSource(element, true));
    }

    @Override
    public void delete() throws IncorrectOperationException {
        // If the parameter list has handled the removal, stop here; otherwise fall back to the
        // base destructuring deletion.
        if (JSParameterListImpl.handleChildDeletion(this)) return;
        
        super.delete();
    }
}
