package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A parameter of a function, read from its stub where there is one, else from the tree: a `...`
 * token makes it a rest parameter, and a `?` token or a default value makes it optional.
 */
public class JSParameterImpl extends JSVariableImpl<JSParameterStub, JSParameter> implements JSParameter {
  public JSParameterImpl(@NotNull ASTNode node) {
    super(node);
  }

  public JSParameterImpl(@NotNull JSParameterStub stub) {
    this(stub, JSStubElementTypes.FORMAL_PARAMETER);
  }

  public JSParameterImpl(@NotNull JSParameterStub stub, @NotNull IElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public boolean isRest() {
    JSParameterStub stub = getGreenStub();
    if (stub != null) return stub.isRest();
    return getNode().findChildByType(JSTokenTypes.DOT_DOT_DOT) != null;
  }

  @Override
  public boolean isOptional() {
    JSParameterStub stub = getGreenStub();
    if (stub != null) return stub.isOptional();
    return getNode().findChildByType(JSTokenTypes.QUEST) != null || getInitializer() != null;
  }

  @Nullable
  @Override
  public JSFunction getDeclaringFunction() {
    return getOwner(this) instanceof JSFunction function ? function : null;
  }

  /** The element whose parameter list holds the parameter (a function), or null. */
  public static @Nullable com.intellij.lang.javascript.psi.JSElement getOwner(@NotNull com.intellij.psi.PsiElement parameter) {
    com.intellij.psi.PsiElement list = parameter.getParent();
    return list instanceof com.intellij.lang.javascript.psi.JSParameterList &&
           list.getParent() instanceof com.intellij.lang.javascript.psi.JSElement owner ? owner : null;
  }

  /** Whether the type was written in the source rather than inferred. */
  protected boolean isTypeExplicitlyDeclared() {
    return getTypeElement() != null;
  }

  @Override
  public JSParameterTypeDecorator getTypeDecorator() {
    return new JSParameterTypeDecoratorImpl(getType(), isOptional(), isRest(), isTypeExplicitlyDeclared());
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSParameter(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
