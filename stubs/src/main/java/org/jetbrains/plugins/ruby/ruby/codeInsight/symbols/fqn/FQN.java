// Stand-in for the host: a Ruby fully qualified name from the Ruby engine.
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface FQN {
  /** The name with its components joined by "::". */
  @NotNull String getFullPath();

  FQN INVALID = () -> "";

  /** The name without its last component: the class or module a method's name belongs to. */
  default @NotNull FQN getCallerFQN() {
    String path = getFullPath();
    int i = path.lastIndexOf("::");
    String callerPath = i < 0 ? "" : path.substring(0, i);
    return () -> callerPath;
  }

  final class Builder {
    private Builder() {
    }

    /** A name of the given components (the flag is not used here). */
    public static @NotNull FQN create(@NotNull List<String> path, boolean flag) {
      String fullPath = String.join("::", path);
      return () -> fullPath;
    }
  }
}
