/*
 * PSI for an array type node. Its JSType is built by the shared TypeScript type parser, and its
 * element type is its first TypeScriptType child.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptArrayType;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import org.jetbrains.annotations.NotNull;

/** The node of TypeScriptArrayType in the JavaScript tree. */
public class TypeScriptArrayTypeImpl extends JSElementImpl implements TypeScriptArrayType {
  public TypeScriptArrayTypeImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSType getJSType() {
    // Builds the type from the tree on each call; this class keeps no cached value.
    return TypeScriptTypeParser.buildTypeFromTypeScript(this);
  }

  @Override
  public TypeScriptType getType() {
    // The first TypeScriptType child, or null when the tree has none, as in an incomplete parse.
    return findChildByClass(TypeScriptType.class);
  }
}
