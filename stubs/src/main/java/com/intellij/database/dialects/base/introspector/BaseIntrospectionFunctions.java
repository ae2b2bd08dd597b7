// Stand-in for the host: shared pieces of the database introspectors.
package com.intellij.database.dialects.base.introspector;

import com.intellij.database.introspection.DBIntrospectionOptions;

public final class BaseIntrospectionFunctions {
  /** The options an introspector runs with when none are set: no sources. */
  public static final DBIntrospectionOptions DEFAULT_OPTIONS =
    new DBIntrospectionOptions(DBIntrospectionOptions.SourceLoading.NO_SOURCES);
}
