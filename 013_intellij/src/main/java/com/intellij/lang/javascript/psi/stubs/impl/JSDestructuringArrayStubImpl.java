package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.impl.JSDestructuringArrayImpl;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of an array destructuring pattern. The stub children hold only the filled positions, so the
 * stub keeps the pattern's size and the indexes of its holes ("[a, , b]": size 3, hole at 1).
 */
public class JSDestructuringArrayStubImpl extends JSStubBase<JSDestructuringArray> {
  private final int mySize;
  private final int @NotNull [] myEmptyPositions;

  public JSDestructuringArrayStubImpl(@NotNull JSDestructuringArray psi, StubElement parent, @NotNull IStubElementType elementType) {
    super(psi, parent, elementType);
    JSInitializerOwner[] elements = psi.getElements();
    List<Integer> empty = new ArrayList<>();
    for (int i = 0; i < elements.length; i++) {
      if (elements[i] == null) empty.add(i);
    }
    mySize = elements.length;
    myEmptyPositions = empty.stream().mapToInt(Integer::intValue).toArray();
  }

  public int getSize() {
    return mySize;
  }

  public int @NotNull [] getEmptyPositions() {
    return myEmptyPositions;
  }

  public boolean hasEmptyPositions() {
    return myEmptyPositions.length > 0;
  }

  @Override
  public JSDestructuringArray createPsi() {
    return new JSDestructuringArrayImpl(this);
  }
}
