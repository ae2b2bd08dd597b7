/*
 * Represents a TypeScript union or intersection type, backed by a node or a stub. The stub stores
 * a single union flag, so with a stub exactly one of isUnionType and isIntersectionType is true.
 * Without a stub, each method checks independently for its own operator token.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptUnionOrIntersectionTypeStub;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;

public class TypeScriptUnionOrIntersectionTypeImpl extends JSStubElementImpl<TypeScriptUnionOrIntersectionTypeStub>
  implements TypeScriptUnionOrIntersectionType {
  public TypeScriptUnionOrIntersectionTypeImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptUnionOrIntersectionTypeImpl(TypeScriptUnionOrIntersectionTypeStub stub, IStubElementType type) {
    super(stub, type);
  }

  @Override
  public JSType getJSType() {
    return TypeScriptTypeParser.buildTypeFromTypeScript(this);
  }

  @NotNull
  @Override
  public TypeScriptType[] getTypes() {
    // A null result is replaced by the shared empty array, so callers never receive null.
    final TypeScriptType[] type = TypeScriptPsiUtil.getStubOrPsiTypeElements(this);
    return type != null ? type : TypeScriptType.EMPTY_ARRAY;
  }

  @Override
  public boolean isUnionType() {
    final TypeScriptUnionOrIntersectionTypeStub stub = getStub();
    if (stub != null) return stub.isUnion();

    // This checks only for an OR token, so it does not rule out an AND token in the same node.
    return getNode().findChildByType(JSTokenTypes.OR) != null;
  }

  @Override
  public boolean isIntersectionType() {
    final TypeScriptUnionOrIntersectionTypeStub stub = getStub();
    if (stub != null) return !stub.isUnion();

    return getNode().findChildByType(JSTokenTypes.AND) != null;
  }
}
