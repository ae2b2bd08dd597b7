/*
 * Registers the bundled tsconfig JSON schema with the JSON Schema support. getProviders returns
 * one provider that loads tsconfig-schema.json from /jsonSchemas/, resolved against
 * JavaScriptJsonSchemaProviderFactory's class.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.EmbeddedJsonSchemaFileProvider;
import com.intellij.lang.javascript.JavaScriptJsonSchemaProviderFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider;
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TypeScriptJsonSchemaProviderFactory implements JsonSchemaProviderFactory {
  private static final String TSCONFIG_SCHEMA_JSON = "tsconfig-schema.json";

  @NotNull
  @Override
  public List<JsonSchemaFileProvider> getProviders(@NotNull Project project) {
    return Collections.singletonList(new EmbeddedJsonSchemaFileProvider(TSCONFIG_SCHEMA_JSON,
                                                                        JavaScriptJsonSchemaProviderFactory.class, "/jsonSchemas/") {
      @Override
      public boolean isAvailable(@NotNull final VirtualFile file) {
        // Files are matched by file type, not by name, so every file of TypeScriptConfigFileType
        // gets this schema.
        return file.getFileType() instanceof TypeScriptConfigFileType;
      }
    });
  }
}
