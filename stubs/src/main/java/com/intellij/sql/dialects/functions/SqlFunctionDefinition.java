// Stand-in for the host: the SQL engine's description of a built-in function (prototypes, dialect attributes).
package com.intellij.sql.dialects.functions;

import com.intellij.sql.dialects.BuiltinFunction;
import com.intellij.sql.dialects.SqlLanguageDialect;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

public abstract class SqlFunctionDefinition implements BuiltinFunction {
  public enum Location { NORMAL, TABLE_FUNCTION }

  /** A type a function prototype names. */
  public static class Type {
  }

  /** One signature of the function. */
  public interface Prototype {
    @NotNull SqlFunctionDefinition getFunction();

    Object @NotNull [] getParams();
  }

  public @Nullable String getDialectAttribute(@NotNull String name) {
    return null;
  }

  /** Adds the simple types of the dialect; this host's engine knows none. */
  public static void addSimpleTypes(@NotNull Map<String, Type> types, @NotNull SqlLanguageDialect dialect) {
  }
}
