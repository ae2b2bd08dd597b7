package com.intellij.lang.javascript.psi.types;

import java.util.List;
import java.util.function.BiFunction;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tuple type: `[A, B, ...C[]]`.
 */
public interface JSTupleType extends JSType {
  boolean hasTypeByIndex(int index);

  @Nullable
  JSType getTypeByIndex(int index);

  /**
   * The tuple without its first count element types, or null when that cannot be formed.
   */
  @Nullable
  JSType excludePrefix(int count);

  /** The element types in order; a trailing spread stands for the rest. */
  @NotNull
  List<JSType> getTypes();

  /** The index of the first optional element, or -1 when none is optional. */
  int getOptionalStart();

  int getMaxLength();

  boolean isReadonly();

  /** The element labels; empty when the elements are not labelled. */
  @NotNull
  List<String> getNames();

  /** Whether the element types may be widened (a tuple that was not declared). */
  boolean allowWidening();

  /** The tuple with each element type passed through process, given the type and its index. */
  @NotNull
  JSTupleType transformTypes(@NotNull BiFunction<? super JSType, Long, JSType> process);

  /** The tuple as an array of the union of its element types. */
  @NotNull
  JSType toArrayType(boolean evaluateClasses);
}
