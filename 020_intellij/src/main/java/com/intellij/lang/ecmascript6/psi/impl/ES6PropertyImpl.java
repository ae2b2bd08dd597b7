/*
 * Implements an ECMAScript 6 object-literal property node, built either from a syntax tree node or
 * from a stub, adding computed names such as {[expr]: v} and shorthand properties such as {name}
 * to the base property behaviour. Name lookup falls back to a bare reference when the base class
 * finds no identifier, and shorthand detection compares the found name with the value.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.impl.JSPropertyImpl;
import com.intellij.lang.javascript.psi.stubs.JSPropertyStub;
import com.intellij.psi.impl.source.tree.TreeUtil;

import org.jetbrains.annotations.Nullable;

public class ES6PropertyImpl extends JSPropertyImpl implements ES6Property {
  public ES6PropertyImpl(final ASTNode node) {
    super(node);
  }

  public ES6PropertyImpl(JSPropertyStub stub) {
    super(stub, ES6ElementTypes.PROPERTY);
  }

  @Override
  @Nullable
  public JSExpression tryGetComputedPropertyName() {
    return TypeScriptUtil.getComputedExpression(this);
  }

  @Nullable
  public static ASTNode tryGetComputedPropertyName(ASTNode propertyNode) {
    // Only a property containing a left bracket has a computed name, and the expression search
    // starts after that bracket; otherwise the result is null.
    ASTNode lbracket = propertyNode.findChildByType(JSTokenTypes.LBRACKET);
    if (lbracket != null) {
      return propertyNode.findChildByType(JSElementTypes.EXPRESSIONS, lbracket);
    }
    return null;
  }

  @Override
  public ASTNode findNameIdentifier() {
    ASTNode identifier = super.findNameIdentifier();
    if (identifier != null) {
      return identifier;
    }
    ASTNode node = getNode();
    // A colon marks the key: value form, so a leading reference is taken as the name only when no
    // colon exists; leading comments and whitespace are skipped first.
    if (node.findChildByType(JSTokenTypes.COLON) == null) {
      // try shorthand property: {name}
      final ASTNode childNode = node.getFirstChildNode();
      if (childNode != null) {
        final ASTNode refNode = TreeUtil.skipElements(childNode, JSTokenTypes.COMMENTS_AND_WHITESPACES);
        if (refNode != null && refNode.getElementType() == JSElementTypes.REFERENCE_EXPRESSION) {
          return refNode;
        }
      }
    }
    return null;
  }

  @Override
  public boolean isShorthanded() {
    // Identity comparison: true only when the name identifier and the value are the same object.
    return getNameIdentifier() == getValue();
  }

  public JSExpression getComputedPropertyName() {
    return tryGetComputedPropertyName();
  }
}
