/*
 * Maps a Boolean to a one-unit flag value and back: true is 1, false is 0, and getObject reads any
 * value other than 1 as false.
 */
package com.intellij.lang.javascript.index.flags;

import org.jetbrains.annotations.NotNull;

public class BooleanStructureElement extends FlagsStructureElement<Boolean> {
  public BooleanStructureElement() {
    super(1);
  }

  @NotNull
  @Override
  public Boolean getObject(int value) {
    return value == 1? Boolean.TRUE: Boolean.FALSE;
  }

  @Override
  public int getValue(Boolean object) {
    return object.booleanValue()? 1:0;
  }
}
