/*
 * Represents one type parameter of a generic declaration, such as T extends Base = Def, and reads
 * its parts from direct children. The identifier is the name, a type before '=' is the constraint
 * and a type after '=' is the default. Its owner is the nearest enclosing context that owns a type
 * parameter list, and its generic id comes from TypeScriptTypeParser. Renaming swaps the
 * identifier node for a newly created one of the same element type.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGenericOrMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeParameterImpl extends JSElementImpl implements TypeScriptTypeParameter, TypeScriptGenericOrMappedTypeParameter {
  /**
   * Token set holding only the TYPE_PARAMETER element type.
   */
  public static final TokenSet TOKEN_SET = TokenSet.create(JSElementTypes.TYPE_PARAMETER);

  public TypeScriptTypeParameterImpl(final ASTNode node) {
    super(node);
  }

  @Override
  @Nullable
  public String getName() {
    ASTNode nameElement = getNode().findChildByType(JSTokenTypes.IDENTIFIER);
    // Null when no identifier child exists.
    return nameElement != null ? nameElement.getText() : null;
  }

  @Nullable
  public TypeScriptType getTypeConstraint() {
    // The constraint is the first TypeScript-type child before any '=', and this returns null when none is
    // written.
    final ASTNode type = getNode().findChildByType(JSElementTypes.TYPESCRIPT_TYPES);
    final ASTNode eq = getNode().findChildByType(JSTokenTypes.EQ);
    // Offsets decide which side the type is on. In T extends A = B, the first type A starts before
    // '=' and is the constraint. In T = B, the first type lies after '=', so the result is null.
    return type != null && (eq == null || type.getStartOffset() < eq.getStartOffset()) ? (TypeScriptType)type.getPsi(): null;
  }

  /** The type written after '=', or null when there is none. */
  @Override
  @Nullable
  public TypeScriptType getDefault() {
    ASTNode eq = getNode().findChildByType(JSTokenTypes.EQ);
    // Walks the siblings after '=' and returns the first type it meets; without an '=' the loop
    // never starts.
    for (ASTNode node = eq != null ? eq.getTreeNext() : null; node != null; node = node.getTreeNext()) {
      if (JSElementTypes.TYPESCRIPT_TYPES.contains(node.getElementType())) return (TypeScriptType)node.getPsi();
    }
    return null;
  }

  @Override
  @Nullable
  public JSElement getOwner() {
    // Looks up the owner through PSI context links rather than plain parents.
    return PsiTreeUtil.getContextOfType(this, TypeScriptTypeParameterListOwner.class);
  }

  @Override
  @NotNull
  public JSTypeSubstitutor.JSTypeGenericId getGenericId() {
    return TypeScriptTypeParser.getTypeParameterId(this);
  }

  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode nameNode = findNameIdentifier();
    // Skips the tree change when the new name equals the current text.
    if (nameNode != null && !name.equals(nameNode.getText())) {
      ASTNode nameElement =
        JSChangeUtil.createNameIdentifier(getProject(), name, nameNode.getElementType());
      // Replacing on this node works because findNameIdentifier only finds direct children.
      getNode().replaceChild(nameNode, nameElement);
    }
    return this;
  }

  @Nullable
  public ASTNode findNameIdentifier() {
    return getNode().findChildByType(JSTokenTypes.IDENTIFIER);
  }

  @Nullable
  public PsiElement getNameIdentifier() {
    ASTNode nameElement = findNameIdentifier();
    return nameElement != null? nameElement.getPsi() : null;
  }
}
