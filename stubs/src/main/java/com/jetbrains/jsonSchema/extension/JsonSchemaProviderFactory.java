// Stand-in for the host: the extension that hands the JSON editor the schemas a plug-in knows.
package com.jetbrains.jsonSchema.extension;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface JsonSchemaProviderFactory {
  ExtensionPointName<JsonSchemaProviderFactory> EP_NAME = ExtensionPointName.create("com.intellij.jsonSchemaProviderFactory");

  @NotNull List<JsonSchemaFileProvider> getProviders(@NotNull Project project);
}
