// Stand-in for the host: the DDL exporters of the schema editor.
package com.intellij.database.schemaEditor;


public class SchemaExporters {
}
