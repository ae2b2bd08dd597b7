// Stand-in for the host: a URL path as segments, each an exact text or a named (or unnamed) variable.
package com.intellij.microservices.url;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UrlPath {
  private UrlPath() {
  }

  public abstract static class PathSegment {
    private PathSegment() {
    }

    public static final class Exact extends PathSegment {
      private final String value;

      public Exact(@NotNull String value) {
        this.value = value;
      }

      public @NotNull String getValue() {
        return value;
      }
    }

    public static final class Variable extends PathSegment {
      private final String variableName;

      public Variable(@Nullable String variableName) {
        this.variableName = variableName;
      }

      public @Nullable String getVariableName() {
        return variableName;
      }
    }
  }
}
