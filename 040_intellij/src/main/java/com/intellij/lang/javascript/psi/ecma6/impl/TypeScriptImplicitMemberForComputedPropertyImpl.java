package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A member found by a name lookup through a computed key: for the name foo, the member declared as
 * ["foo"]. It carries the looked-up name, the member's type and the member it stands for.
 */
public class TypeScriptImplicitMemberForComputedPropertyImpl extends JSLocalImplicitElementImpl {
  private final boolean myIsOptional;

  public TypeScriptImplicitMemberForComputedPropertyImpl(@NotNull String name, @Nullable JSType type, @NotNull JSElement member, boolean isOptional) {
    super(name, type, member, null);
    myIsOptional = isOptional;
  }

  public boolean isOptional() {
    return myIsOptional;
  }
}
