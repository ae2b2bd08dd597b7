// Stand-in for the host: an Exasol connection to an outside data source.
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface ExasolConnection extends BasicNamedElement {
  @Nullable
  default String getConnectionString() {
    return null;
  }

  /** The user the connection logs in as. */
  @Nullable
  default String getUser() {
    return null;
  }
}
