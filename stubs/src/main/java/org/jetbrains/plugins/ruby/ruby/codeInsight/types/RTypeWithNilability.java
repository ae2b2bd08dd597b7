// Stand-in for the host: a Ruby type together with whether the value can be nil.
package org.jetbrains.plugins.ruby.ruby.codeInsight.types;

import com.intellij.util.ThreeState;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.REmptyType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.RIntersectionTypeImpl;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.RUnionTypeImpl;

import java.util.List;
import java.util.Objects;

public final class RTypeWithNilability {
  public static final RTypeWithNilability EMPTY = new RTypeWithNilability(REmptyType.INSTANCE);

  private final RType myType;
  private final ThreeState myCanBeNil;

  public RTypeWithNilability(@NotNull RType type) {
    this(type, ThreeState.NO);
  }

  public RTypeWithNilability(@NotNull RType type, @NotNull ThreeState canBeNil) {
    myType = type;
    myCanBeNil = canBeNil;
  }

  public @NotNull RType getType() {
    return myType;
  }

  public @NotNull ThreeState getCanBeNil() {
    return myCanBeNil;
  }

  public boolean isEmpty() {
    return myType == REmptyType.INSTANCE;
  }

  /** Either value: nil if either can be nil. */
  public @NotNull RTypeWithNilability union(@NotNull RTypeWithNilability other) {
    ThreeState canBeNil = myCanBeNil == ThreeState.YES || other.myCanBeNil == ThreeState.YES ? ThreeState.YES
                          : myCanBeNil == ThreeState.NO && other.myCanBeNil == ThreeState.NO ? ThreeState.NO : ThreeState.UNSURE;
    return new RTypeWithNilability(RUnionTypeImpl.create(List.of(myType, other.myType)), canBeNil);
  }

  /** Both values: nil only if both can be nil. */
  public @NotNull RTypeWithNilability intersect(@NotNull RTypeWithNilability other) {
    ThreeState canBeNil = myCanBeNil == ThreeState.NO || other.myCanBeNil == ThreeState.NO ? ThreeState.NO
                          : myCanBeNil == ThreeState.YES && other.myCanBeNil == ThreeState.YES ? ThreeState.YES : ThreeState.UNSURE;
    return new RTypeWithNilability(RIntersectionTypeImpl.create(List.of(myType, other.myType)), canBeNil);
  }

  @Override
  public boolean equals(@Nullable Object o) {
    return o instanceof RTypeWithNilability that && myType.equals(that.myType) && myCanBeNil == that.myCanBeNil;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myType, myCanBeNil);
  }

  @Override
  public @NotNull String toString() {
    return myType.getPresentableName() + (myCanBeNil == ThreeState.YES ? "?" : "");
  }
}
