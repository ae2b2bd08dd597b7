// Stand-in for the host: one JSON schema and the files it applies to.
package com.jetbrains.jsonSchema.extension;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface JsonSchemaFileProvider {
  boolean isAvailable(@NotNull VirtualFile file);
}
