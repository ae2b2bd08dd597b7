/*
 * Holds the indexed data for a TypeScript variable. The element type comes from the caller, but
 * createPsi builds a TypeScriptVariableImpl with TYPESCRIPT_VARIABLE whatever type the stub was
 * created with. The qualified name is indexed only for top-level container members. Type text is
 * stored only for typeof types or for variables that carry no type annotation.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptVariableImpl;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptVariableStubImpl extends JSVariableStubBaseImpl<JSVariable> implements JSVariableStub<JSVariable> {
  public TypeScriptVariableStubImpl(final JSVariable element, final StubElement parent, @NotNull JSStubElementType<?, JSVariable> elementType) {
    super(element, parent, elementType);
  }

  public TypeScriptVariableStubImpl(StubInputStream dataStream, StubElement parentStub, @NotNull JSStubElementType<?, JSVariable> elementType)
    throws IOException {
    super(dataStream, parentStub, elementType);
  }

  @Override
  public JSVariable createPsi() {
    // The PSI element type is fixed to TYPESCRIPT_VARIABLE here and is not taken from the element
    // type passed to the constructors.
    return new TypeScriptVariableImpl(this, TypeScriptElementTypes.TYPESCRIPT_VARIABLE);
  }

  @Override
  protected boolean doIndexQualifiedName() {
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }

  @Override
  public @Nullable StringRef getTypeTextToSerialize(JSVariable variable, JSType type) {
    // an explicitly written type annotation is not serialized unless it is a typeof type
    return (type instanceof JSTypeofTypeImpl || variable.getTypeElement() == null) ? super.getTypeTextToSerialize(variable, type) : null;
  }
}
