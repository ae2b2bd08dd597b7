package com.intellij.lang.javascript.types;

import com.intellij.lang.javascript.JSCompositeElementType;

/** The type of a Flow maybe type node, ?T. */
public class FlowJSMaybeTypeElementType extends JSCompositeElementType {
  public FlowJSMaybeTypeElementType() {
    super("MAYBE_TYPE");
  }
}
