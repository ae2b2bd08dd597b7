package com.intellij.javascript.testFramework.util;

import com.intellij.lang.javascript.psi.JSTestFileType;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** The full name of a test or suite: the names from the outermost suite down, in a test file of a given style. */
public final class JsTestFqn {
  private final JSTestFileType myType;
  private final List<String> myNames;

  public JsTestFqn(@NotNull JSTestFileType type, @NotNull List<String> names) {
    myType = type;
    myNames = List.copyOf(names);
  }

  @NotNull
  public JSTestFileType getType() {
    return myType;
  }

  @NotNull
  public List<String> getNames() {
    return myNames;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof JsTestFqn)) return false;
    JsTestFqn fqn = (JsTestFqn)o;
    return myType == fqn.myType && myNames.equals(fqn.myNames);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myType, myNames);
  }

  @Override
  public String toString() {
    return myType + ":" + String.join(" ", myNames);
  }
}
