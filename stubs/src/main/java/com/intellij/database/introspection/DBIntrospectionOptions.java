// Stand-in for the host: the options an introspector runs with.
package com.intellij.database.introspection;

import org.jetbrains.annotations.NotNull;

public final class DBIntrospectionOptions {
  /** Which object sources an introspection loads. */
  public enum SourceLoading { NO_SOURCES, ALL_SOURCES }

  private final SourceLoading mySources;

  public DBIntrospectionOptions(@NotNull SourceLoading sources) {
    mySources = sources;
  }

  public @NotNull SourceLoading getSources() {
    return mySources;
  }
}
