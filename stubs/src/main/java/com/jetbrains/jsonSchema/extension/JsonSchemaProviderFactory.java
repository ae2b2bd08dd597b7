// Stand-in for the host: the extension that hands the JSON editor the schemas a plug-in knows.
package com.jetbrains.jsonSchema.extension;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface JsonSchemaProviderFactory {
  ExtensionPointName<JsonSchemaProviderFactory> EP_NAME = ExtensionPointName.create("com.intellij.jsonSchemaProviderFactory");

  @NotNull List<JsonSchemaFileProvider> getProviders(@NotNull Project project);

  /** The resource at the path, read through the class loader of the class, as a file; null when there is none. */
  static @org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile getResourceFile(@NotNull Class<?> baseClass, @NotNull String resourcePath) {
    java.net.URL url = baseClass.getResource(resourcePath);
    return url == null ? null : com.intellij.openapi.vfs.VfsUtil.findFileByURL(url);
  }
}
