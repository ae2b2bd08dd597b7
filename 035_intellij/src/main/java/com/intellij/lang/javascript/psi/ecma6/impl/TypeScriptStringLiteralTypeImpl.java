/*
 * Computes the JSType of a TypeScript string literal type such as `"a"` from the text between its
 * quotes. It first tries to make a tagged literal key type. If that yields nothing, it builds a
 * plain string literal type with the same text. When the inner text is unavailable, it returns the
 * general string type instead.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType;
import com.intellij.lang.javascript.psi.stubs.TypeScriptLiteralTypeStub;
import com.intellij.lang.javascript.psi.types.JSLiteralKeyType;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTaggedLiteralKeyTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;

public class TypeScriptStringLiteralTypeImpl extends TypeScriptLiteralTypeBase implements TypeScriptStringLiteralType {
  public TypeScriptStringLiteralTypeImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptStringLiteralTypeImpl(final TypeScriptLiteralTypeStub<TypeScriptStringLiteralType> stub, final IStubElementType type) {
    super(stub, type);
  }

  @NotNull
  @Override
  public JSType calculateType() {
    // getInnerText comes from TypeScriptLiteralTypeBase and may return null, which this method
    // handles by taking the last branch.
    final String text = getInnerText();

    if (text != null) {
      // The tagged key is preferred whenever tryCreate returns non-null; only a null result falls
      // through to the ordinary literal type below.
      final JSLiteralKeyType key = JSTaggedLiteralKeyTypeImpl.tryCreate(this, this, text);
      if (key != null) {
        return key;
      }
      final JSStringLiteralTypeImpl stringLiteralType = new JSStringLiteralTypeImpl(text, false, JSTypeSourceFactory.createTypeSource(this, true));
      return stringLiteralType;
    }
    // Without literal text no specific literal can be built, so the type widens to string and
    // keeps this element as its source.
    return new JSStringType(true, JSTypeSourceFactory.createTypeSource(this, true), JSTypeContext.INSTANCE);
  }
}
