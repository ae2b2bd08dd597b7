package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;
import org.jetbrains.annotations.Nullable;

/** An element that may hold a list of type arguments: Foo<A, B>. */
public interface TypeScriptTypeArgumentsListOwner extends JSElement {
  /** The type arguments written, or null when there are none. */
  @Nullable
  TypeScriptTypeArgumentList getTypeArgumentList();
}
