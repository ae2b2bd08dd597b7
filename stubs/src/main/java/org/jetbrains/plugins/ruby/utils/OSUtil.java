// Stand-in for the host: the Ruby plug-in's environment-variable helpers.
package org.jetbrains.plugins.ruby.utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkSystemAccessor;

import java.util.Map;

public final class OSUtil {
  private OSUtil() {
  }

  /** Appends the value to the variable, after the separator when the variable already has a value. */
  public static void appendToEnvVariable(@NotNull String name, @NotNull String value, @NotNull Map<String, String> env, @NotNull String separator) {
    String old = env.get(name);
    env.put(name, old == null || old.isEmpty() ? value : old + separator + value);
  }

  /** Puts the path first in a RUBYLIB value (":"-separated here). */
  public static @NotNull String prependToRUBYLIBEnvVariable(@NotNull RubySdkSystemAccessor accessor, @Nullable String rubyLib, @NotNull String path) {
    return rubyLib == null || rubyLib.isEmpty() ? path : path + ":" + rubyLib;
  }
}
