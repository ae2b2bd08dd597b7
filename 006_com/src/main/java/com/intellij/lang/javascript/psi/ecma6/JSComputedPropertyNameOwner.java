package com.intellij.lang.javascript.psi.ecma6;

import org.jetbrains.annotations.Nullable;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.psi.JSElement;

/** An element whose name may be written as a computed [expression]. */
public interface JSComputedPropertyNameOwner extends JSElement {
  ES6ComputedName getComputedPropertyName();

  @Nullable
  String getName();
}
