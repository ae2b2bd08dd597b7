/*
 * Represents a TypeScript module or namespace declaration, including string-named external modules
 * and 'declare global' blocks, as a stub-backed tree element. When no stub exists, the name is
 * read from a string literal child if one exists, and otherwise from the name element of a
 * reference child. processDeclarations passes the module and its inner declarations to a resolve
 * processor. For non-local resolves it also passes the declarations of other modules that share
 * its qualified name, so merged declarations become visible. isInstantiated caches its answer in
 * myIsInstantiated, and clearCaches resets that cache.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.typescript.resolve.TypeScriptAugmentationUtil;
import com.intellij.lang.javascript.index.JSItemPresentation;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptModuleStub;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ThreeState;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptModuleImpl extends JSStubElementImpl<TypeScriptModuleStub> implements TypeScriptModule<TypeScriptModuleStub> {
  /**
   * A three-way cache: UNSURE means not yet computed, and YES or NO is kept until clearCaches
   * runs.
   */
  private ThreeState myIsInstantiated = ThreeState.UNSURE;

  public TypeScriptModuleImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptModuleImpl(final TypeScriptModuleStub stub) {
    super(stub, (com.intellij.psi.stubs.IStubElementType)stub.getStubType());
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptModule(this);
    }
    else {
      // Visitors that are not JavaScript visitors get visitElement directly instead of the
      // superclass dispatch.
      visitor.visitElement(this);
    }
  }

  /** The node of the name of the module of that node, or null. */
  @Nullable
  public static ASTNode findNameIdentifier(@NotNull ASTNode node) {
    PsiElement psi = node.getPsi();
    // Null when the node's element is not a module.
    return psi instanceof TypeScriptModuleImpl ? ((TypeScriptModuleImpl)psi).findNameIdentifier() : null;
  }

  @Nullable
  public ASTNode findNameIdentifier() {
    final PsiElement psi = getNameIdentifier();
    return psi != null ? psi.getNode() : null;
  }

  @Nullable
  public PsiElement getNameIdentifier() {
    // The string literal form such as module "foo" is checked first; otherwise the reference's own
    // name element is returned, so for namespace A.B the result is the B part rather than the
    // whole expression.
    PsiElement e = findChildByType(JSElementTypes.LITERAL_EXPRESSION);
    if (e != null) return e;

    e = findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
    if (e != null) return ((JSReferenceExpression) e).getReferenceNameElement();

    return null;
  }

  public String getQualifiedName() {
    return JSPsiImplUtils.buildQualifiedNameFromNamespaceAndName(this);
  }

  @Nullable
  public JSQualifiedName getNamespace() {
    final TypeScriptModuleStub stub = getStub();
    if (stub != null) {
      return stub.getNamespace();
    }

    // Without a stub, the namespace is computed from the tree and passed through unifyModuleName,
    // the same step getName applies to literal names.
    return TypeScriptUtil.unifyModuleName(JSPsiImplUtils.getNamespace(this));
  }

  public ItemPresentation getPresentation() {
    return new JSItemPresentation(this) {
      @Override
      public String getPresentableText() {
        final String text = super.getPresentableText();
        if (text == null) return null;
        // Strips the quotes so a string-named module is displayed without them; a null text passes
        // through as null.
        return StringUtil.unquoteString(text);
      }
    };
  }

  public String getName() {
    final TypeScriptModuleStub stub = getStub();
    if (stub != null) {
      return stub.getName();
    }

    final PsiElement nameIdentifier = getNameIdentifier();
    // Literal names are normalised by unifyModuleName, while identifier names are returned exactly
    // as written.
    if (nameIdentifier instanceof JSLiteralExpression) return TypeScriptUtil.unifyModuleName(nameIdentifier.getText());
    return nameIdentifier != null ? nameIdentifier.getText() : null;
  }

  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    // The name is not compared first, and the new identifier replaces the old one inside its own
    // parent, which may be a qualified reference; for namespace A.B only B changes.
    ASTNode foundNode = findNameIdentifier();
    if (foundNode != null) {
      final ASTNode newNode = JSChangeUtil.createNameIdentifier(getProject(), name, JavaScriptSupportLoader.TYPESCRIPT);
      foundNode.getTreeParent().replaceChild(foundNode, newNode);
    }

    return this;
  }

  @NotNull
  public PsiElement getNavigationElement() {
    PsiElement nameIdentifier = getNameIdentifier();
    return nameIdentifier != null ? nameIdentifier : this;
  }

  @Nullable
  public JSAttributeList getAttributeList() {
    return getStubOrPsiChild(JSStubElementTypes.ATTRIBUTE_LIST);
  }

  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    // Announces this module as the declaration holder before any candidates are offered.
    processor.handleEvent(PsiScopeProcessor.Event.SET_DECLARATION_HOLDER, this);

    // Offers the module itself as a candidate unless lastParent is this element; a false return
    // from the processor stops resolution.
    if (lastParent != this && !processor.execute(this, state)) {
      return false;
    }
    // With no lastParent, only the module itself is offered and its inner declarations stay
    // hidden.
    if (lastParent == null) {
      return true;
    }
    boolean result = ES6PsiUtil.processES6DeclarationsInScope(this, processor, ResolveState.initial(), lastParent, place, false);

    // Only non-local resolves widen the search to other declarations of the same qualified name.
    if (processor instanceof ResolveProcessor && !((ResolveProcessor)processor).isLocalResolve()) {
      result = processMergedElements(processor, lastParent, place, result);
    }

    return result;
  }

  private boolean processMergedElements(@NotNull PsiScopeProcessor processor, PsiElement lastParent, @NotNull PsiElement place, boolean result) {
    String name = getQualifiedName();
    // Skipped when there is no qualified name or when the walk above already stopped; for two
    // blocks declared as namespace A.B, resolving inside one also processes the other's
    // declarations.
    if (name != null && result) {
      final Collection<JSQualifiedNamedElement> elements = TypeScriptClassResolver.getInstance().findElementsByQNameFilteredByConfig(name, this);
      for (JSQualifiedNamedElement element : elements) {
        // Skips this module, whose own declarations were processed above. The walk stops as soon
        // as one match returns false.
        if (element != this && element instanceof TypeScriptModule) {
          if (!ES6PsiUtil.processES6DeclarationsInScope(element, processor, ResolveState.initial(), lastParent, place, false)) return false;
        }
      }
    }
    return result;
  }

  @Nullable
  public Icon getIcon(int flags) {
    return PlatformIcons.PACKAGE_ICON;
  }

  public boolean isDeprecated() {
    // The stub holds a precomputed flag; otherwise deprecation is derived from the documentation
    // comments.
    final TypeScriptModuleStub stub = getStub();
    if (stub != null) {
      return stub.isDeprecated();
    }

    return JSDocumentationUtils.calculateDeprecated(this);

  }

  /** The quoted name of a module declared by a string literal; null for a namespace. */
  @Override
  @Nullable
  public String getExternalModuleText() {
    final PsiElement literal = findChildByType(JSElementTypes.LITERAL_EXPRESSION);
    // The text is returned as written, including its quotes.
    return literal != null ? literal.getText() : null;
  }

  @Override
  public boolean isAugmentation() {
    return TypeScriptAugmentationUtil.isExternalModuleAugmentation(this);
  }

  /** A module or namespace is neither a class nor an interface. */
  @Override
  @NotNull
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    return JSElementBase.ClassOrInterface.NONE;
  }

  /** A 'declare global' block. */
  @Override
  public boolean isGlobalScopeAugmentation() {
    // Only a global keyword that is a direct child of this node counts.
    return getNode().findChildByType(JSTokenTypes.GLOBAL_KEYWORD) != null;
  }

  public boolean isInternal() {
    final String name = getName();
    // True only when a name exists and StringUtil.isQuotedString does not recognise it as quoted;
    // a null name gives false.
    return name != null && !StringUtil.isQuotedString(name);
  }

  public boolean isInstantiated() {
    ThreeState instantiated = myIsInstantiated;
    // Computed at most once per cache lifetime; nested modules cache their own answers as well.
    if (instantiated == ThreeState.UNSURE) {
      final boolean isInstantiated = isInstantiatedImpl();
      instantiated = isInstantiated ? ThreeState.YES : ThreeState.NO;
      myIsInstantiated = instantiated;
    }
    return instantiated.toBoolean();
  }

  private boolean isInstantiatedImpl() {
    // An empty module has no source elements and so is not instantiated.
    for (JSSourceElement element : JSResolveUtil.getSourceElements(this)) {
      if (checkNestedElementInstantiated(element)) return true;
    }
    return false;
  }

  private static boolean checkNestedElementInstantiated(@NotNull PsiElement element) {
    // Any element other than an interface, nested module or type alias (a variable, for example)
    // makes the module instantiated, as does a nested module that is itself instantiated;
    // interfaces, type aliases and uninstantiated nested modules do not.
    if ((!(element instanceof TypeScriptInterface) && !(element instanceof TypeScriptModule) && !(element instanceof TypeScriptTypeAlias))) {
      return true;
    }
    else if ((element instanceof TypeScriptModule && ((TypeScriptModule)element).isInstantiated())) {
      return true;
    }
    return false;
  }

  /** The namespace built from the element's namespace name, context and whether the namespace is declared. */
  @NotNull
  public com.intellij.lang.javascript.psi.JSNamespace getJSNamespace() {
    return com.intellij.lang.javascript.psi.types.JSNamedTypeFactory.createNamespace(getNamespace(), getJSContext(), this,
                                                                                    isNamespaceExplicitlyDeclared());
  }

  public boolean isNamespaceExplicitlyDeclared() {
    // Every module declaration counts as explicitly declaring its namespace, which getJSNamespace
    // passes on.
    return true;
  }

  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    final JSAttributeList attributeList = getAttributeList();
    // Without an attribute list the access type defaults to PACKAGE_LOCAL.
    return attributeList != null ? attributeList.getAccessType() : JSAttributeList.AccessType.PACKAGE_LOCAL;
  }

  @NotNull
  public JSContext getJSContext() {
    return JSContext.STATIC;
  }

  @Override
  public void clearCaches() {
    super.clearCaches();
    // Resets the cache so that the next isInstantiated call recomputes its answer instead of
    // reusing the old one.
    myIsInstantiated = ThreeState.UNSURE;
  }

  @NotNull
  public Map<String, JSReferenceExpression> getExtensionSymbols() {
    return Collections.emptyMap();
  }
}
