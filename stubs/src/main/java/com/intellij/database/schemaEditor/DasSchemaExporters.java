// Stand-in for the host: the default DDL exporters of the schema editor.
package com.intellij.database.schemaEditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DasSchemaExporters {
  public static @NotNull SchemaExporters createDefaultExporters() {
    return new SchemaExporters();
  }
}
