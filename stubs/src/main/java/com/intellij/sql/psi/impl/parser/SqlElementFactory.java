// Stand-in for the host: the SQL language engine's base of a dialect's PSI factory (element type -> PSI class).
package com.intellij.sql.psi.impl.parser;

import com.intellij.psi.tree.IElementType;
import com.intellij.sql.util.SqlTokenRegistry;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SqlElementFactory {
  /** The PSI implementation class registered for each element type. */
  public static class Info {
    public final Map<IElementType, Class<?>> implementations = new LinkedHashMap<>();
  }

  protected abstract Info getStaticInfo();

  protected static void getDefaultRegistrations(@NotNull Info info) {
  }

  protected static void registerImplementation(@NotNull Info info, @NotNull IElementType type, @NotNull Class<?> implementation) {
    info.implementations.put(type, implementation);
  }

  @NotNull
  protected static IElementType getCompositeType(@NotNull String name, @NotNull String prefix) {
    return SqlTokenRegistry.getCompositeType(prefix + name);
  }
}
