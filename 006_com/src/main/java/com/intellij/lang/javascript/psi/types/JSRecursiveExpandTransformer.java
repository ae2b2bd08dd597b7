package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecursiveTypeTransformer;
import com.intellij.lang.javascript.psi.JSType;
import org.jetbrains.annotations.NotNull;

/**
 * Walks a type hierarchy, expanding each type met (by default a code-based type to its evaluated form)
 * and handing the expanded type to {@link #processExpanded}.
 */
public class JSRecursiveExpandTransformer implements JSRecursiveTypeTransformer {
  private final boolean myTransformExpanded;

  public JSRecursiveExpandTransformer() {
    this(false);
  }

  /** @param transformExpanded whether a type that expansion replaced is walked in turn */
  public JSRecursiveExpandTransformer(boolean transformExpanded) {
    myTransformExpanded = transformExpanded;
  }

  /** A type ignored is kept as it is, nested types included. */
  protected boolean isIgnored(@NotNull JSType type) {
    return false;
  }

  protected @NotNull JSType expand(@NotNull JSType type) {
    return type instanceof JSCodeBasedType ? type.substitute() : type;
  }

  protected @NotNull JSType processExpanded(@NotNull JSType type) {
    return type;
  }

  @Override
  public JSType fun(JSType type) {
    if (isIgnored(type)) return JSTypeBaseImpl.getSelfNoTransformationType();
    JSType expanded = expand(type);
    JSType result = processExpanded(expanded);
    if (myTransformExpanded && expanded != type && result == expanded) {
      return expanded.transformTypeHierarchy(this);
    }
    return result;
  }
}
