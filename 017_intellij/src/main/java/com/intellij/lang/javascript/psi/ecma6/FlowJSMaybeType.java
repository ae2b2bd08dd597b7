package com.intellij.lang.javascript.psi.ecma6;

import org.jetbrains.annotations.Nullable;

/** A Flow maybe type: ?T. */
public interface FlowJSMaybeType extends JSTypeDeclaration {
  @Nullable
  JSTypeDeclaration getInnerType();
}
