/*
 * Represents one named TypeScript type reference, such as Foo<T> or a primitive type keyword, in
 * the syntax tree. Its JSType is built by TypeScriptTypeParser each time it is requested. The
 * accessors read the reference expression and the type argument list from direct children.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptSingleTypeImpl extends JSElementImpl implements TypeScriptSingleType {

  public TypeScriptSingleTypeImpl(final ASTNode node) {
    super(node);
  }

  @Override
  public JSType getJSType() {
    // Not cached: every call builds the type anew from this element.
    return TypeScriptTypeParser.buildTypeFromTypeScript(this);
  }

  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptSingleType(this);
    } else {
      // Visitors that are not JavaScript visitors fall through to the superclass accept.
      super.accept(visitor);
    }
  }

  public String getQualifiedTypeName() {
    // A reference child takes priority; the primitive filter is tried only when no reference
    // exists. For Foo<T> this yields "Foo", since the type arguments are a separate child, and it
    // yields null when neither kind is present.
    ASTNode referenceNode = getNode().findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
    if (referenceNode == null) {
      referenceNode = getNode().findChildByType(JSDocumentationUtils.ourPrimitiveTypeFilter);
    }

    // Returns the node's source text, so a qualified reference like a.B gives "a.B".
    return referenceNode != null ? referenceNode.getText() : null;
  }

  @Nullable
  public TypeScriptTypeArgumentList getTypeArguments() {
    final ASTNode child = getNode().findChildByType(JSElementTypes.TYPE_ARGUMENT_LIST);
    // Null when no type arguments are written.
    return child != null? (TypeScriptTypeArgumentList)child.getPsi() : null;
  }

  @Nullable
  public JSReferenceExpression getReferenceExpression() {
    final ASTNode child = getNode().findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
    return child != null ? (JSReferenceExpression)child.getPsi() : null;
  }
}
