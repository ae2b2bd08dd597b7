package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTupleMember;
import org.jetbrains.annotations.Nullable;

/** The stub of a tuple type member: its label and whether it is spread or optional. */
public interface TypeScriptTupleMemberStub extends JSStubElement<TypeScriptTupleMember> {
  boolean isSpread();

  boolean isOptional();

  @Nullable
  String getTupleMemberName();
}
