// Stand-in for the host: the SQL language engine's registry of token and composite element types (one per name).
package com.intellij.sql.util;

import com.intellij.psi.tree.IElementType;
import com.intellij.sql.psi.SqlCompositeElementType;
import com.intellij.sql.psi.impl.SqlTokenType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Keeps one element type per name in concurrent maps: get methods create it on first request and
 * reuse it later, find methods only look up and may return null.
 */
public final class SqlTokenRegistry {
  private static final Map<String, IElementType> ourComposites = new ConcurrentHashMap<>();
  private static final Map<String, SqlTokenType> ourTokens = new ConcurrentHashMap<>();

  private SqlTokenRegistry() {}

  @NotNull
  public static SqlCompositeElementType getCompositeType(@NotNull String name) {
    return getCompositeType(name, SqlCompositeElementType::new);
  }

  @SuppressWarnings("unchecked")
  @NotNull
  public static <T extends IElementType> T getCompositeType(@NotNull String name, @NotNull Function<? super String, ? extends T> factory) {
    return (T)ourComposites.computeIfAbsent(name, factory);
  }

  @Nullable
  public static IElementType findCompositeType(@NotNull String name) {
    return ourComposites.get(name);
  }

  @NotNull
  public static SqlTokenType getType(@NotNull String name) {
    return ourTokens.computeIfAbsent(name, SqlTokenType::new);
  }

  /** Initializes the interfaces of the class in their declaration order, then the class itself. */
  public static void ensureInterfacesAreInitializedInOrder(@NotNull Class<?> aClass) {
    try {
      for (Class<?> i : aClass.getInterfaces()) Class.forName(i.getName(), true, i.getClassLoader());
      Class.forName(aClass.getName(), true, aClass.getClassLoader());
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  @Nullable
  public static SqlTokenType findTokenType(@NotNull String name) {
    return ourTokens.get(name);
  }
}
