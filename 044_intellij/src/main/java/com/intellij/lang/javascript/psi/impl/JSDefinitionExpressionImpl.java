/*
 * Models a JavaScript definition expression, the target that an enclosing assignment gives a
 * value, as a PSI element that can be backed by a stub. Many queries first ask the stub and, only
 * when no stub is loaded, derive the answer from the syntax tree, doc comments and the assigned
 * right operand. Type and symbol namespace are computed through CachedValuesManager, while the
 * plain name is memoized in a field that clearCaches resets. Namespace, context, explicitness and
 * the declaration flag all come from calculateSymbolNamespace, and calculateIndexingData turns
 * prototype assignments and class or interface doc tags into indexing records.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSLocalTypeEvaluator;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSymbolNamespace;
import com.intellij.lang.javascript.psi.JSSymbolNamespaceImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSIconProvider;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.stubs.JSDefinitionExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementProviderStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.util.JSTreeUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PlatformIcons;

import java.util.Collection;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDefinitionExpressionImpl
        extends JSImplicitElementProviderImpl<JSDefinitionExpressionStub>
        implements JSDefinitionExpression, StubBasedPsiElement<JSDefinitionExpressionStub> {
    /**
     * Sentinel meaning "name computed, none found", so that null in myName can keep meaning "not
     * computed yet"; it is compared by identity, so a real name spelled the same way is still
     * returned.
     */
    private static final String NULL_NAME = "^null";

    /**
     * Memoized name for the tree-backed case only; the stub path never reads or writes it, and
     * clearCaches resets it to null to force recomputation.
     */
    private String myName;

    public JSDefinitionExpressionImpl(ASTNode node) {
        super(node);
    }

    public JSDefinitionExpressionImpl(@NotNull final JSDefinitionExpressionStub stub) {
        // The superclass takes the generic provider stub, so the stub is cast and tagged with the
        // definition element type.
        super((JSImplicitElementProviderStub) stub, JSStubElementTypes.DEFINITION_EXPRESSION);
    }

    @Nullable
    public JSExpression getExpression() {
        // Takes the first child whose type is in the expression set; the result is null when the
        // definition node has no such child.
        final ASTNode expressionNode = getExpressionNode(getNode());
        return expressionNode != null ? (JSExpression) expressionNode.getPsi() : null;
    }

    @Nullable
    public static ASTNode getExpressionNode(@NotNull final ASTNode definitionNode) {
        return definitionNode.findChildByType(JSElementTypes.EXPRESSIONS);
    }

    @Override
    @Nullable
    public JSFunctionExpression tryGetFunctionExpressionInitializer() {
        // A function expression that is an anonymous function call is not reported as this
        // definition's function initializer; any other kind of initializer also yields null.
        JSExpression initializer = getInitializerOrStub();
        return initializer instanceof JSFunctionExpression
               &&
               !((JSFunctionExpression) initializer).isAnonymousFunctionCall()
               ? (JSFunctionExpression) initializer
               : null;
    }

    @Override
    public JSExpression getInitializer() {
        return getInitializerOrStub();
    }

    public JSExpression getInitializerOrStub() {
        // With a stub, the answer must come from sibling stubs so the file is not parsed; without
        // one, the tree is walked.
        final JSDefinitionExpressionStub stub = (JSDefinitionExpressionStub) getStub();

        if (stub != null) {
            // Starts at the next expression stub after this definition, which for "a = 5" is the
            // stub of the value.
            StubElement<?> nextSibling = StubTreeUtil.getNextSibling((StubElement) stub, JSElementTypes.EXPRESSIONS);
            while (nextSibling != null) {
                // Chained assignments are skipped: for "a = b = 5" the sibling of a is the
                // assignment stub "b = 5", so the loop descends to its first child (b) and takes
                // b's next sibling, here 5.
                if (nextSibling.getStubType() != JSStubElementTypes.ASSIGNMENT_EXPRESSION) {
                    return (JSExpression) nextSibling.getPsi();
                }
                nextSibling = StubTreeUtil.getNextSibling((StubElement) nextSibling.getChildrenStubs().get(0), JSElementTypes.EXPRESSIONS);
            }

            // Null when the value has no stub of its own or the chain ends without one.
            return null;
        }

        // Tree path: the value is taken as the rightmost operand, which for "a = b = 5" is again
        // 5.
        return JSPsiImplUtils.getRightmostOperand(this);
    }

    @Override
    @Nullable
    public String getInitializerReference() {
        final JSDefinitionExpressionStub stub = (JSDefinitionExpressionStub) getStub();

        // The stub stores the reference text directly, so it is returned even when unset (null).
        if (stub != null) return stub.getInitializerReference();

        PsiElement parent = getParent();
        if (parent instanceof JSAssignmentExpression) {
            JSExpression rOperand = ((JSAssignmentExpression) parent).getROperand();
            // Only an unqualified name on the right counts: "a = b" gives "b", while "a = x.b" or
            // "a = f()" gives null.
            if (rOperand instanceof JSReferenceExpression &&
                ((JSReferenceExpression) rOperand).getQualifier() == null) return ((JSReferenceExpression) rOperand).getReferencedName();
        }
        return null;
    }

    @Nullable
    public JSType getType() {
        // Cached on this element and dropped when the type invalidation dependency changes, so
        // neither the stub rebuild nor doGetType runs on every call.
        return CachedValuesManager.getManager(getProject()).getCachedValue((UserDataHolder) this, new CachedValueProvider<JSType>() {
            @Nullable
            public Result<JSType> compute() {
                JSType type;
                final JSDefinitionExpressionStub stub = (JSDefinitionExpressionStub) getStub();
                if (stub != null) {
                    final String typeString = stub.getTypeString();
                    // The stored text is turned back into a type whose source points at this
                    // element and keeps the stub's explicit-declaration flag.
                    type = JSTypeUtils.createType(
                            typeString,
                            JSTypeSourceFactory.createTypeSource(JSDefinitionExpressionImpl.this, stub.isTypeExplicitlyDeclared()));
                }
                else {
                    type = doGetType();
                }
                return Result.create(type, JSTypeUtils.getTypeInvalidationDependency());
            }
        });
    }

    @Nullable
    @Override
    public JSType getJSType() {
        return getType();
    }

    /** Only a doc comment declares the type explicitly; a type inferred from the assigned value is not one. */
    @Nullable
    @Override
    public JSType getTypeFromComment() {
        JSType type = getType();
        return type != null && type.getSource().isExplicitlyDeclared() ? type : null;
    }

    /**
     * Tries three sources in order: this element's own doc comment, then the doc comment of the
     * enclosing function looked up by this name, then local evaluation of the assigned value; the
     * first to yield a type string wins.
     */
    private JSType doGetType() {
        final PsiComment docComment = JSDocumentationUtils.findDocComment(this);
        String type = null;
        // Types from either doc comment count as explicitly declared; only the value-based
        // fallback clears this flag.
        boolean typeExplicitlyDeclared = true;
        PsiElement typeSource = null;
        if (docComment instanceof JSDocComment) {
            type = ((JSDocComment) docComment).getType();
            typeSource = docComment;
        }
        else {
            final JSFunction scopeFunction = JSPsiImplUtils.getScopeFunction(this);

            if (scopeFunction != null) {
                final PsiComment comment = JSDocumentationUtils.findDocComment(scopeFunction);

                if (comment instanceof JSDocComment) {
                    final Map<JSQualifiedName, String> properties = ((JSDocComment) comment).getProperties();

                    if (properties != null) {
                        // The properties map is keyed by qualified name, so the plain name is
                        // converted; a null name makes the key null.
                        type = properties.get(getName() != null ? JSQualifiedNameImpl.fromQualifiedName(getName()) : null);
                        // The source is set even when the map has no entry, but type stays null,
                        // so the value-based fallback below still runs.
                        typeSource = comment;
                    }
                }
            }
        }

        PsiElement parent = getParent();
        // Only reached for an assignment parent; a definition in any other position gets no
        // inferred type.
        if (type == null && parent instanceof JSAssignmentExpression) {
            JSExpression operand = ((JSAssignmentExpression) parent).getROperand();
            JSType jsType = JSLocalTypeEvaluator.evaluateTypeLocally(operand);
            if (jsType != null) {
                // The evaluated type is serialized to text so both paths feed the same text-based
                // factory call below.
                type = jsType.getTypeText(JSType.TypeTextFormat.SERIALIZED);
                typeSource = operand;
                typeExplicitlyDeclared = false;
            }
        }

        // Null when no source produced a type string.
        return type != null ? JSTypeUtils.createType(type, JSTypeSourceFactory.createTypeSource(typeSource, typeExplicitlyDeclared)) : null;
    }

    public void clearCaches() {
        // Only the memoized name is reset; the cached type and namespace are governed by their own
        // dependencies.
        myName = null;
    }

    public String getName() {
        final JSDefinitionExpressionStub stub = (JSDefinitionExpressionStub) getStub();

        // Stub-backed elements never touch myName, so clearCaches has no effect on them.
        if (stub != null) return stub.getName();

        if (myName == null) {
            // The sentinel is stored first so every path that finds no name still marks the
            // computation as done.
            myName = NULL_NAME;
            JSExpression expression = getExpression();
            if (expression instanceof JSReferenceExpression) {
                // For "a.b = 1" this is "b": only the last segment, the qualifier goes into the
                // namespace.
                myName = ((JSReferenceExpression) expression).getReferencedName();
            }
            else if (expression instanceof JSIndexedPropertyAccessExpression) {
                final String name = JSSymbolUtil.getIndexedPropertyName((JSIndexedPropertyAccessExpression) expression);
                // When the indexed access yields no property name, the sentinel stays and the
                // method returns null.
                if (name != null) myName = name;
            }
        }
        return myName != NULL_NAME ? myName : null;
    }

    public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
        JSExpression expression = getExpression();
        // Only reference targets can be renamed; indexed accesses and other expressions are left
        // untouched and null is returned.
        if (expression instanceof JSReferenceExpressionImpl) {
            return ((JSReferenceExpressionImpl) expression).handleElementRenameInternal(name);
        }
        return null;
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        // JavaScript visitors get the dedicated callback; any other visitor sees a generic
        // element.
        if (visitor instanceof JSElementVisitor) {
            ((JSElementVisitor) visitor).visitJSDefinitionExpression(this);
        }
        else {
            visitor.visitElement(this);
        }
    }

    public Icon getIcon(int flags) {
        // The icon depends on the assigned value, read through the stub-aware path so it works
        // without parsing.
        JSExpression value = getInitializerOrStub();
        if (value instanceof JSObjectLiteralExpression) {
            return JSIconProvider.getForLanguage(this).getClassIcon();
        }

        // A call whose indexing data carries base types is shown as a class, like an object
        // literal.
        if (value instanceof JSCallExpression) {
            final JSElementIndexingData indexingData = ((JSCallExpression) value).getIndexingData();
            final Collection<Pair<String, String>> baseTypes = indexingData != null ? indexingData.getBaseTypes() : null;
            if (baseTypes != null) return JSIconProvider.getForLanguage(this).getClassIcon();
        }

        // Function values get the method icon; everything else, including a missing value, gets
        // the field icon.
        return value instanceof JSFunction ? PlatformIcons.METHOD_ICON : PlatformIcons.FIELD_ICON;
    }

    /**
     * Deleting the target alone would leave "= value" behind, so the surrounding assignment is
     * removed or collapsed instead.
     */
    public void delete() throws IncorrectOperationException {
        PsiElement parent = getParent();
        if (parent instanceof JSAssignmentExpression) {
            PsiElement grandParent = parent.getParent();
            if (grandParent instanceof JSStatement) {
                // For a statement such as "a = 1;" the whole statement goes; for any other
                // statement only the assignment is removed.
                if (grandParent instanceof JSExpressionStatement) grandParent.delete();
                else parent.delete();
                return;
            }
            else if (grandParent instanceof JSBinaryExpression) {
                ((JSBinaryExpression) grandParent).getROperand().replace(((JSAssignmentExpression) parent).getROperand());
                return;
            }
            else if (grandParent instanceof JSVariable) {
                JSExpression initializerExpression = ((JSVariable) grandParent).getInitializer();
                // For "var v = a = 1" the variable's initializer becomes "1", so v keeps its
                // value.
                initializerExpression.replace(((JSAssignmentExpression) parent).getROperand());
                return;
            }
        }
        // Any other position falls back to deleting just this element.
        super.delete();
    }

    @Nullable
    @Override
    public ASTNode findNameIdentifier() {
        PsiElement nameIdentifier = getNameIdentifier();
        return nameIdentifier != null ? nameIdentifier.getNode() : null;
    }

    @Override
    public PsiElement getNameIdentifier() {
        JSExpression expression = getExpression();
        // Only a reference target has a name element; an indexed access such as a["b"] yields null
        // here and in findNameIdentifier.
        return expression instanceof JSReferenceExpression ? ((JSReferenceExpression) expression).getReferenceNameElement() : null;
    }

    public JSExpression replace(final JSExpression other) {
        return JSChangeUtil.replaceExpression(this, other);
    }

    @Nullable
    public JSQualifiedName getNamespace() {
        final JSDefinitionExpressionStub stub = (JSDefinitionExpressionStub) getStub();

        // The stub value is returned directly, bypassing the cached namespace computed for the
        // tree.
        if (stub != null) return stub.getNamespace();

        return getSymbolNamespace().getQualifiedName();
    }

    /** The symbol's namespace as a type: its name, context, strictness, declaration and locality. */
    @NotNull
    public com.intellij.lang.javascript.psi.JSNamespace getJSNamespace() {
        JSSymbolNamespace ns = getSymbolNamespace();
        return com.intellij.lang.javascript.psi.types.JSNamedTypeFactory.createNamespace(ns.getQualifiedName(), ns.getJSContext(), this,
                                                                                        ns.isExplicitlyDeclared(), ns.isDeclaration(), ns.isLocal());
    }

    @NotNull
    private JSSymbolNamespace getSymbolNamespace() {
        // Invalidated on any PSI modification, since the namespace depends on doc comments and
        // qualifiers anywhere up the tree.
        return CachedValuesManager.getManager(getProject()).getCachedValue((UserDataHolder) this, new CachedValueProvider<JSSymbolNamespace>() {
            @Nullable
            @Override
            public Result<JSSymbolNamespace> compute() {
                JSSymbolNamespace namespace = calculateSymbolNamespace();
                return Result.create(namespace, PsiModificationTracker.MODIFICATION_COUNT);
            }
        });
    }

    @NotNull
    private JSSymbolNamespace calculateSymbolNamespace() {
        // Defaults: no namespace, not explicit, unknown context, and a declaration unless a source
        // below says otherwise.
        final JSDefinitionExpressionStub stub = (JSDefinitionExpressionStub) getStub();

        JSQualifiedName namespace = null;
        boolean namespaceExplicitlyDeclared = false;
        JSContext jsContext = JSContext.UNKNOWN;
        boolean isDeclaration = true;

        if (stub != null) {
            namespace = stub.getNamespace();
            namespaceExplicitlyDeclared = stub.isNamespaceExplicitlyDeclared();
            jsContext = stub.getJSContext();
            isDeclaration = stub.isDeclaration();
        }
        else {
            // A doc comment that declares a namespace explicitly wins; the qualifier is then not
            // evaluated.
            final PsiComment comment = JSDocumentationUtils.findDocComment(this);
            if (comment instanceof JSDocComment) {
                namespaceExplicitlyDeclared = ((JSDocComment) comment).isNamespaceExplicitlyDeclared();
                if (namespaceExplicitlyDeclared) {
                    namespace = ((JSDocComment) comment).getNamespace();
                }
            }

            final JSExpression expression = getExpression();
            // The qualifier of "x.y.a" or "x.y[k]" is "x.y"; an unqualified or other target has
            // none.
            final JSExpression referenceQualifier = expression instanceof JSReferenceExpression
                                                    ? ((JSReferenceExpression) expression).getQualifier()
                                                    : expression instanceof JSIndexedPropertyAccessExpression
                                                      ? ((JSIndexedPropertyAccessExpression) expression).getQualifier() : null;

            if (!namespaceExplicitlyDeclared && referenceQualifier != null) {
                // Local evaluation, when it succeeds, supplies all four values at once, replacing
                // the defaults.
                JSSymbolNamespace evaluatedNamespace = JSSymbolUtil.evaluateNamespaceLocally(referenceQualifier);
                if (evaluatedNamespace != null) {
                    namespace = evaluatedNamespace.getQualifiedName();
                    namespaceExplicitlyDeclared = evaluatedNamespace.isExplicitlyDeclared();
                    jsContext = evaluatedNamespace.getJSContext();
                    isDeclaration = evaluatedNamespace.isDeclaration();
                }
                else {
                    namespace = JSSymbolUtil.getReferencedNamespace(referenceQualifier);  // still try returning at least non-evaluated namespace even if namespace is not explicitly declared
                }
            }
            else if (!namespaceExplicitlyDeclared) {
                namespaceExplicitlyDeclared = !JSTreeUtil.withinWithStatement(getNode());
            }

            // Runs after every tree path, so a context left unknown by the doc comment or by
            // evaluation is resolved from this element's position.
            if (jsContext == JSContext.UNKNOWN) {
                jsContext = JSSymbolUtil.getContext(this);
            }
        }

        return new JSSymbolNamespaceImpl(namespace, jsContext, namespaceExplicitlyDeclared, isDeclaration);
    }

    /**
     * The namespace the definition provides, as a type. It is read from the stub or the defined
     * reference, never from other definitions, so the visited set that guards callers against
     * cycles is not needed here.
     */
    @NotNull
    public com.intellij.lang.javascript.psi.JSNamespace calculateSymbolNamespace(@Nullable java.util.Set<PsiElement> visited) {
        return getJSNamespace();
    }

    /** A definition documented as a constructor or class declares a class, as a function does. */
    @NotNull
    @Override
    public com.intellij.lang.javascript.psi.JSElementBase.ClassOrInterface isClassOrInterface() {
        return JSDocumentationUtils.hasJSDocTag(this, com.intellij.lang.javascript.documentation.JSDocumentationProcessor.MetaDocType.CONSTRUCTOR,
                                                com.intellij.lang.javascript.documentation.JSDocumentationProcessor.MetaDocType.CLASS)
               ? com.intellij.lang.javascript.psi.JSElementBase.ClassOrInterface.CLASS : com.intellij.lang.javascript.psi.JSElementBase.ClassOrInterface.NONE;
    }

    public boolean isNamespaceExplicitlyDeclared() {
        final JSDefinitionExpressionStub stub = (JSDefinitionExpressionStub) getStub();

        // Like getJSContext and isDeclaration, the stub answers first and the cached namespace
        // covers the tree case.
        if (stub != null) return stub.isNamespaceExplicitlyDeclared();

        return getSymbolNamespace().isExplicitlyDeclared();
    }

    @NotNull
    @Override
    public JSContext getJSContext() {
        final JSDefinitionExpressionStub stub = (JSDefinitionExpressionStub) getStub();

        if (stub != null) return stub.getJSContext();

        return getSymbolNamespace().getJSContext();
    }

    public String getQualifiedName() {
        // Joins the namespace and the name, so "x.y.a = 1" relates to namespace x.y and name a.
        return JSQualifiedNameImpl.buildFromNamespaceAndName(this);
    }

    @NotNull
    public JSAttributeList.AccessType getAccessType() {
        final JSDefinitionExpressionStub stub = (JSDefinitionExpressionStub) getStub();

        if (stub != null) return stub.getAccessType();

        final PsiComment comment = JSDocumentationUtils.findDocComment(this);
        JSAttributeList.AccessType accessType = comment instanceof JSDocComment ? ((JSDocComment) comment).getAccessType() : null;
        // With no doc comment, or one without an access tag, the access type defaults to
        // package-local.
        return accessType != null ? accessType : JSAttributeList.AccessType.PACKAGE_LOCAL;
    }

    @Nullable
    protected JSElementIndexingData calculateIndexingData() {
        // Stays null unless a prototype assignment or a class or interface tag adds data.
        JSElementIndexingData indexingData = null;

        // This local shadows the memoized field; getName is used so the stub and the sentinel are
        // honoured.
        final String myName = getName();
        // Only "X.prototype = ..." with an explicitly declared namespace can record a base type.
        if ("prototype".equals(myName) && isNamespaceExplicitlyDeclared()) {
            PsiElement parent = getParent();
            if (parent instanceof JSAssignmentExpression) {
                JSExpression rOperand = ((JSAssignmentExpression) parent).getROperand();
                if (rOperand instanceof JSCallExpression) {
                    JSExpression methodExpression = null;
                    // "X.prototype = new Base()" takes Base directly from the constructor call.
                    if (rOperand instanceof JSNewExpression) {
                        methodExpression = ((JSNewExpression) rOperand).getMethodExpression();
                    }
                    else {
                        // For any other call, the first argument that is a new expression supplies
                        // the base; later ones are ignored.
                        for (JSExpression expr : ((JSCallExpression) rOperand).getArguments()) {
                            if (expr instanceof JSNewExpression) {
                                methodExpression = ((JSNewExpression) expr).getMethodExpression();
                                break;
                            }
                        }
                    }
                    if (methodExpression instanceof JSReferenceExpression) {
                        indexingData = createBaseTypeIndexingData((JSReferenceExpression) methodExpression);
                    }
                }
                else if (rOperand instanceof JSReferenceExpression) {
                    // "X.prototype = Base.prototype" records Base, the qualifier of the right-hand
                    // reference.
                    if ("prototype".equals(((JSReferenceExpression) rOperand).getReferencedName())) {
                        JSExpression rOpQualifier = ((JSReferenceExpression) rOperand).getQualifier();
                        if (rOpQualifier instanceof JSReferenceExpression) {
                            indexingData = createBaseTypeIndexingData((JSReferenceExpression) rOpQualifier);
                        }
                    }
                }
            }
        }

        PsiComment docComment = JSDocumentationUtils.findDocComment(this);
        // Class and interface tags are recorded even when no base type was found, creating empty
        // data first; both flags may be set together.
        if (docComment instanceof JSDocComment && (((JSDocComment) docComment).isClassExplicitly() || ((JSDocComment) docComment).hasInterfaceTag())) {
            if (indexingData == null) {
                indexingData = new JSElementIndexingDataImpl();
            }

            if (((JSDocComment) docComment).isClassExplicitly()) {
                indexingData.setIsClassExplicitly();
            }

            if (((JSDocComment) docComment).hasInterfaceTag()) {
                indexingData.setIsInterfaceExplicitly();
            }
        }

        return indexingData;
    }

    @Nullable
    private JSElementIndexingData createBaseTypeIndexingData(@NotNull JSReferenceExpression baseTypeReference) {
        // The base reference is converted to a type without a known type context.
        final JSType superType = JSSymbolUtil.createTypeFromReferenceExpression(baseTypeReference, JSTypeContext.UNKNOWN);
        final JSQualifiedName namespace = getNamespace();

        // No record is made for an instance context, a missing namespace or a base that yields no
        // type.
        if (getJSContext() == JSContext.INSTANCE
            || namespace == null
            || superType == null) return null;

        final JSElementIndexingData indexingData = new JSElementIndexingDataImpl();
        // Pairs the defining namespace with the serialized base type: for "Derived.prototype = new
        // Base()" the namespace is the one derived from the qualifier Derived, and the base text
        // comes from Base.
        indexingData.addBaseType(namespace.getQualifiedName(), superType.getTypeText(JSType.TypeTextFormat.SERIALIZED));
        return indexingData;
    }

    @Override
    public boolean isDeprecated() {
        final JSDefinitionExpressionStub stub = (JSDefinitionExpressionStub) getStub();
        if (stub != null) return stub.isDeprecated();

        // Without a stub, deprecation is computed from the documentation.
        return JSDocumentationUtils.calculateDeprecated(this);
    }

    @Override
    public boolean isDeclaration() {
        final JSDefinitionExpressionStub stub = (JSDefinitionExpressionStub) getStub();
        if (stub != null) return stub.isDeclaration();

        // Tree-backed elements take the flag from the cached namespace, which defaults to true
        // unless local evaluation of the qualifier says otherwise.
        return getSymbolNamespace().isDeclaration();
    }
}
