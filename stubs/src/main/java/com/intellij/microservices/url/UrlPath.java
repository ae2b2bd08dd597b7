// Stand-in for the host: a URL path as segments, each an exact text or a named (or unnamed) variable.
package com.intellij.microservices.url;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps an unmodifiable copy of the given segments. The private PathSegment constructor limits
 * segments to Exact text and Variable, and a Variable's name may be null.
 */
public final class UrlPath {
  private final java.util.List<PathSegment> mySegments;

  private UrlPath() {
    mySegments = java.util.List.of();
  }

  public UrlPath(@NotNull java.util.List<? extends PathSegment> segments) {
    mySegments = java.util.List.copyOf(segments);
  }

  public @NotNull java.util.List<PathSegment> getSegments() {
    return mySegments;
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
