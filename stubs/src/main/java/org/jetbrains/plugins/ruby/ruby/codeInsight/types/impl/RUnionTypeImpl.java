// Stand-in for the host: a union of Ruby types.
package org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RUnionType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class RUnionTypeImpl implements RUnionType {
  private final List<RType> myTypes;

  private RUnionTypeImpl(@NotNull List<RType> types) {
    myTypes = types;
  }

  /** Nested unions are flattened and repeats dropped; one member is returned itself, none gives the empty type. */
  public static @NotNull RType create(@NotNull List<? extends RType> types) {
    Set<RType> members = new LinkedHashSet<>();
    for (RType type : types) {
      if (type instanceof RUnionType union) members.addAll(union.getTypes());
      else members.add(type);
    }
    if (members.isEmpty()) return REmptyType.INSTANCE;
    if (members.size() == 1) return members.iterator().next();
    return new RUnionTypeImpl(new ArrayList<>(members));
  }

  @Override
  public @NotNull List<RType> getTypes() {
    return myTypes;
  }

  @Override
  public @NotNull String getPresentableName() {
    return myTypes.stream().map(RType::getPresentableName).collect(Collectors.joining(" | "));
  }

  @Override
  public boolean equals(@Nullable Object o) {
    return o instanceof RUnionTypeImpl that && Set.copyOf(myTypes).equals(Set.copyOf(that.myTypes));
  }

  @Override
  public int hashCode() {
    return Set.copyOf(myTypes).hashCode();
  }

  @Override
  public @NotNull String toString() {
    return "RUnionType" + myTypes;
  }
}
