// Stand-in for the host: an Exasol virtual schema, read through an adapter script.
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface ExasolVirtualSchema extends ExasolSchema {
  /** The schema of the adapter script. */
  @Nullable
  default String getAdapterSchema() {
    return null;
  }

  /** The name of the adapter script. */
  @Nullable
  default String getAdapterName() {
    return null;
  }

  /** The properties the adapter is given. */
  @NotNull
  default java.util.List<Property> getProperties() {
    return java.util.Collections.emptyList();
  }

  /** A property of a virtual schema: a name and its value. */
  final class Property {
    private final String myName;
    private final String myValue;

    public Property(@NotNull String name, @NotNull String value) {
      myName = name;
      myValue = value;
    }

    @NotNull
    public String getName() {
      return myName;
    }

    @NotNull
    public String getValue() {
      return myValue;
    }
  }
}
