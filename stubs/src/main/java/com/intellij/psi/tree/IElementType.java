// Stand-in for the host: the type of a syntax-tree node or token.
package com.intellij.psi.tree;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IElementType {
  public static final IElementType[] EMPTY_ARRAY = new IElementType[0];

  private final String myDebugName;
  private final Language myLanguage;

  private static final java.util.List<IElementType> ourRegistry = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** A test of element types, for {@link #enumerate}. */
  public interface Predicate {
    boolean matches(@NotNull IElementType type);
  }

  public IElementType(@NotNull String debugName, @Nullable Language language) {
    myDebugName = debugName;
    myLanguage = language == null ? Language.ANY : language;
    ourRegistry.add(this);
  }

  /** Every element type created so far that the predicate accepts. */
  public static @NotNull IElementType[] enumerate(@NotNull Predicate p) {
    java.util.List<IElementType> matches = new java.util.ArrayList<>();
    for (IElementType type : ourRegistry) {
      if (p.matches(type)) matches.add(type);
    }
    return matches.toArray(EMPTY_ARRAY);
  }

  public @NotNull Language getLanguage() {
    return myLanguage;
  }

  public @NotNull String getDebugName() {
    return myDebugName;
  }

  /** The name the type is stored under outside the running program; its text here. */
  public @NotNull String getExternalId() {
    return toString();
  }

  @Override
  public String toString() {
    return myDebugName;
  }
}
