// Stand-in for the host: the schema editor of a dialect: its exporters and editor capabilities.
package com.intellij.database.schemaEditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.view.editors.DatabaseEditorCapabilities;

public class SchemaEditor {
  private final SchemaExporters myExporters;
  private final DatabaseEditorCapabilities.DbEditorCaps myCaps;

  public SchemaEditor(@Nullable SchemaExporters exporters, @Nullable DatabaseEditorCapabilities.DbEditorCaps caps) {
    myExporters = exporters;
    myCaps = caps;
  }
}
