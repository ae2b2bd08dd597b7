package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The base of the aliases of import and export specifiers: the `as name` part. */
public abstract class ES6ImportExportSpecifierAliasBase<T extends StubElement> extends JSStubElementImpl<T> {
  protected ES6ImportExportSpecifierAliasBase(@NotNull ASTNode node) {
    super(node);
  }

  protected ES6ImportExportSpecifierAliasBase(@NotNull T stub, @NotNull IElementType type) {
    super(stub, type);
  }

  /** The name the stub keeps, else the text of the name token after `as`. */
  public String getName() {
    T stub = getStub();
    if (stub instanceof com.intellij.psi.stubs.NamedStub) return ((com.intellij.psi.stubs.NamedStub<?>)stub).getName();
    ASTNode name = findNameIdentifier(getNode());
    return name != null ? name.getText() : null;
  }

  /** The name token after `as`. */
  public com.intellij.psi.PsiElement getNameIdentifier() {
    ASTNode name = findNameIdentifier(getNode());
    return name != null ? name.getPsi() : null;
  }

  /** Puts an identifier with the new name in place of the name token after `as`. */
  public com.intellij.psi.PsiElement setName(@NotNull String name) {
    ASTNode identifier = findNameIdentifier(getNode());
    if (identifier != null) getNode().replaceChild(identifier, JSChangeUtil.createNameIdentifier(getProject(), name, getLanguage()));
    return this;
  }

  /** The specifier this alias belongs to: its parent. */
  @Nullable
  public com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier findSpecifierElement() {
    com.intellij.psi.PsiElement parent = getParent();
    return parent instanceof com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier ? (com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier)parent : null;
  }

  /** What the specifier's own name resolves to (the first result), or null. */
  @Nullable
  public com.intellij.psi.PsiElement findAliasedElement() {
    com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier specifier = findSpecifierElement();
    com.intellij.psi.ResolveResult[] results = specifier != null ? specifier.resolveOverAliases() : com.intellij.psi.ResolveResult.EMPTY_ARRAY;
    return results.length > 0 ? results[0].getElement() : null;
  }

  /** An alias names neither a class nor an interface. */
  @NotNull
  public com.intellij.lang.javascript.psi.JSElementBase.ClassOrInterface isClassOrInterface() {
    return com.intellij.lang.javascript.psi.JSElementBase.ClassOrInterface.NONE;
  }

  /** The namespace of an alias that is a qualified element, as a type; the global one otherwise. */
  @NotNull
  public com.intellij.lang.javascript.psi.JSNamespace getJSNamespace() {
    if (this instanceof com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement) {
      com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement element = (com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement)this;
      return com.intellij.lang.javascript.psi.types.JSNamedTypeFactory.createNamespace(element.getNamespace(), element.getJSContext(), this,
                                                                                      element.isNamespaceExplicitlyDeclared());
    }
    return com.intellij.lang.javascript.psi.types.JSNamedTypeFactory.createNamespace(null, com.intellij.lang.javascript.psi.types.JSContext.STATIC, this, true);
  }

  /** The name the alias declares: its last name token, the one after `as`. */
  @Nullable
  public static ASTNode findNameIdentifier(@NotNull ASTNode aliasNode) {
    ASTNode last = aliasNode.getLastChildNode();
    while (last != null && !JSKeywordSets.IDENTIFIER_NAMES.contains(last.getElementType())) {
      last = last.getTreePrev();
    }
    return last;
  }
}
