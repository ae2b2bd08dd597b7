package com.intellij.lang.javascript;

import com.intellij.openapi.project.Project;
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider;
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

/** The JavaScript plug-in's schema factory; its class loader anchors the plug-in's embedded schemas. No schema of its own here. */
public class JavaScriptJsonSchemaProviderFactory implements JsonSchemaProviderFactory {
  @Override
  public @NotNull List<JsonSchemaFileProvider> getProviders(@NotNull Project project) {
    return Collections.emptyList();
  }
}
