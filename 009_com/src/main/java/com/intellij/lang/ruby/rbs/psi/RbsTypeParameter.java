/*
 * Immutable value object for a type parameter, set once through the constructor with no setters.
 * Equality and hashing use all four fields, so two parameters named T with the same variance, the
 * same unchecked flag and no bound are equal and interchangeable as set or map keys.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A type parameter of a class, module, interface or type alias: its name, variance, whether it is
 * {@code unchecked} and its upper bound ({@code < Bound}), if any.
 */
public final class RbsTypeParameter {
  private final @NotNull String myName;
  private final @NotNull RbsVariance myVariance;
  private final boolean myIsUnchecked;
  /**
   * Null when the parameter has no bound; two null bounds compare equal through Objects.equals.
   */
  private final @Nullable RbsTypeSignature myUpperBound;

  public RbsTypeParameter(@NotNull String name, @NotNull RbsVariance variance, boolean isUnchecked, @Nullable RbsTypeSignature upperBound) {
    myName = name;
    myVariance = variance;
    myIsUnchecked = isUnchecked;
    myUpperBound = upperBound;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull RbsVariance getVariance() {
    return myVariance;
  }

  public boolean isUnchecked() {
    return myIsUnchecked;
  }

  public @Nullable RbsTypeSignature getUpperBound() {
    return myUpperBound;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The pattern match rejects null and other types; the class is final, so no subclass can break
    // symmetry.
    if (!(o instanceof RbsTypeParameter other)) return false;
    return myIsUnchecked == other.myIsUnchecked && myName.equals(other.myName) && myVariance == other.myVariance &&
           Objects.equals(myUpperBound, other.myUpperBound);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal parameters always get equal hash
    // codes.
    return Objects.hash(myName, myVariance, myIsUnchecked, myUpperBound);
  }
}
