package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSConditionalCompileVariableReference;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI for the modifiers, access keyword, namespace, attributes and decorators written before a declaration. Over a stub,
 * the modifiers, access type and namespace come from the stub.
 */
public class JSAttributeListImpl extends JSStubElementImpl<JSAttributeListStub> implements JSAttributeList {
  /** The keyword tokens a modifier or an access level is written with. */
  public static final TokenSet ourModifiersTypeSet = TokenSet.orSet(JSTokenTypes.MODIFIERS, TokenSet.create(
    JSTokenTypes.CONST_KEYWORD, JSTokenTypes.GET_KEYWORD, JSTokenTypes.SET_KEYWORD, JSTokenTypes.MULT));

  public JSAttributeListImpl(final ASTNode node) {
    super(node);
  }

  public JSAttributeListImpl(final JSAttributeListStub stub, final IElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSAttributeList(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public boolean hasModifier(@NotNull ModifierType modifier) {
    JSAttributeListStub stub = getGreenStub();
    return stub != null ? stub.hasModifier(modifier) : hasExplicitModifier(modifier);
  }

  @Override
  public boolean hasExplicitModifier(@NotNull ModifierType modifier) {
    return findModifierElement(modifier) != null;
  }

  /** The modifier keyword child; a generator is marked by its star. */
  @Nullable
  @Override
  public PsiElement findModifierElement(@NotNull ModifierType modifier) {
    String text = modifier == ModifierType.GENERATOR ? "*" : modifier.keyword;
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (ourModifiersTypeSet.contains(child.getElementType()) && text.equals(child.getText())) return child.getPsi();
    }
    return null;
  }

  /** The namespace written as the access of an ActionScript declaration ({@code mx_internal function f()}), or null. */
  @Nullable
  @Override
  public String getNamespace_2() {
    JSAttributeListStub stub = getGreenStub();
    if (stub != null) return stub.getNamespace_2();
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof JSReferenceExpression) return child.getText();
    }
    return null;
  }

  @Override
  public ES6Decorator @NotNull [] getDecorators() {
    return childrenOf(ES6Decorator.class).toArray(new ES6Decorator[0]);
  }

  @Override
  public JSAttribute @NotNull [] getAttributes() {
    return childrenOf(JSAttribute.class).toArray(new JSAttribute[0]);
  }

  @Nullable
  @Override
  public JSConditionalCompileVariableReference getConditionalCompileVariableReference() {
    List<JSConditionalCompileVariableReference> references = childrenOf(JSConditionalCompileVariableReference.class);
    return references.isEmpty() ? null : references.get(0);
  }

  /** The access written; otherwise package-local in ActionScript and public elsewhere. */
  @Override
  public AccessType getAccessType() {
    AccessType accessType = getExplicitAccessType();
    if (accessType != null) return accessType;
    return DialectDetector.isActionScript(this) ? AccessType.PACKAGE_LOCAL : AccessType.PUBLIC;
  }

  /** The access keyword written ({@code internal} is package-local, {@code export} public), or null where none is. */
  @Nullable
  @Override
  public AccessType getExplicitAccessType() {
    JSAttributeListStub stub = getGreenStub();
    if (stub != null) return stub.getExplicitAccessType();
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      IElementType type = child.getElementType();
      if (type == JSTokenTypes.PUBLIC_KEYWORD || type == JSTokenTypes.EXPORT_KEYWORD) return AccessType.PUBLIC;
      if (type == JSTokenTypes.PROTECTED_KEYWORD) return AccessType.PROTECTED;
      if (type == JSTokenTypes.PRIVATE_KEYWORD) return AccessType.PRIVATE;
      if (type == JSTokenTypes.INTERNAL_KEYWORD) return AccessType.PACKAGE_LOCAL;
    }
    return null;
  }

  /** Whether the declaration carrying the list has a {@code #private} name. */
  @Override
  public boolean hasPrivateSharp() {
    JSAttributeListStub stub = getGreenStub();
    if (stub != null) return stub.hasPrivateSharp();
    PsiElement owner = getParent();
    String name = owner instanceof PsiNamedElement ? ((PsiNamedElement)owner).getName() : null;
    return name != null && name.startsWith("#");
  }

  /** The children of the kind: from the stub where there is one, else from the tree. */
  private <T> List<T> childrenOf(Class<T> aClass) {
    List<T> result = new ArrayList<>();
    JSAttributeListStub stub = getGreenStub();
    if (stub != null) {
      for (Object child : stub.getChildrenStubs()) {
        PsiElement psi = ((StubElement<?>)child).getPsi();
        if (aClass.isInstance(psi)) result.add(aClass.cast(psi));
      }
      return result;
    }
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) result.add(aClass.cast(child));
    }
    return result;
  }
}
