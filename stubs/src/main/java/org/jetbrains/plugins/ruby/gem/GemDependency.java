// Stand-in for the host: the Ruby plug-in's "a gem, any version" requirement.
package org.jetbrains.plugins.ruby.gem;

import org.jetbrains.annotations.NotNull;

public final class GemDependency {
  private final String myName;

  private GemDependency(@NotNull String name) {
    myName = name;
  }

  public static @NotNull GemDependency create(@NotNull String name) {
    return new GemDependency(name);
  }

  public @NotNull String getName() {
    return myName;
  }
}
