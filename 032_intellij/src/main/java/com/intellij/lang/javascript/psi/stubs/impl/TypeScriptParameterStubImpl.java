/*
 * Holds the indexed data for a TypeScript parameter under TYPESCRIPT_PARAMETER and rebuilds a
 * TypeScriptParameterImpl from it. It narrows which parameter types have their text written into
 * the stub.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptParameterImpl;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class TypeScriptParameterStubImpl extends JSParameterStubImpl {

  public TypeScriptParameterStubImpl(final JSParameter clazz, final StubElement parent) {
    super(clazz, parent, TypeScriptElementTypes.TYPESCRIPT_PARAMETER);
  }

  public TypeScriptParameterStubImpl(StubInputStream dataStream, StubElement parentStub) throws IOException {
    super(dataStream, parentStub, TypeScriptElementTypes.TYPESCRIPT_PARAMETER);
  }

  @Override
  public JSParameter createPsi() {
    return new TypeScriptParameterImpl(this);
  }

  @Override
  @Nullable
  public StringRef getTypeTextToSerialize(final JSParameter parameter, JSType type) {
    // Only a typeof type reaches the inherited serialization; every other type yields null. A
    // parameter typed as string therefore stores no type text, while one typed as typeof x stores
    // whatever the parent returns.
    return type instanceof JSTypeofTypeImpl? super.getTypeTextToSerialize(parameter, type) : null;
  }
}
