// Stand-in for the host: a database column as Rails migrations define it.
package org.jetbrains.plugins.ruby.rails.migrations;

import org.jetbrains.annotations.Nullable;

public interface MigrationField {
  String getName();

  @Nullable String getDataType();
}
