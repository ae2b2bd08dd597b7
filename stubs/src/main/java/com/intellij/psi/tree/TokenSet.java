// Stand-in for the host: a set of element types.
package com.intellij.psi.tree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class TokenSet {
  public static final TokenSet EMPTY = new TokenSet(new IElementType[0]);
  private final Set<IElementType> myTypes;

  private TokenSet(IElementType[] types) {
    myTypes = new LinkedHashSet<>(Arrays.asList(types));
  }

  public static @NotNull TokenSet create(IElementType @NotNull ... types) {
    return new TokenSet(types);
  }

  /** The types of a that b lacks. */
  public static @NotNull TokenSet andNot(@NotNull TokenSet a, @NotNull TokenSet b) {
    java.util.List<IElementType> types = new java.util.ArrayList<>();
    for (IElementType type : a.getTypes()) if (!b.contains(type)) types.add(type);
    return create(types.toArray(new IElementType[0]));
  }

  public static @NotNull TokenSet orSet(TokenSet @NotNull ... sets) {
    Set<IElementType> all = new LinkedHashSet<>();
    for (TokenSet set : sets) all.addAll(set.myTypes);
    return new TokenSet(all.toArray(new IElementType[0]));
  }

  public boolean contains(@Nullable IElementType type) {
    return type != null && myTypes.contains(type);
  }

  /**
   * This stub lists the types in the order they were passed to create, while the platform's
   * TokenSet lists them in order of their element type index.
   */
  public IElementType @NotNull [] getTypes() {
    return myTypes.toArray(new IElementType[0]);
  }
}
