package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import org.jetbrains.annotations.Nullable;

/** The stub of an attribute list: its access level, modifiers and namespace. */
public interface JSAttributeListStub extends JSStubElement<JSAttributeList> {
  @Nullable
  JSAttributeList.AccessType getExplicitAccessType();

  boolean hasModifier(JSAttributeList.ModifierType modifier);

  @Nullable
  String getNamespace_2();

  @Nullable
  String getResolvedNamespace();

  boolean hasConditionalCompilerVariable();

  boolean hasPrivateSharp();
}
