// Stand-in for the host: one JSON schema and the files it applies to.
package com.jetbrains.jsonSchema.extension;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JsonSchemaFileProvider {
  /** Whether the schema applies to the file; none by default. */
  default boolean isAvailable(@NotNull VirtualFile file) {
    return false;
  }

  /** Whether the schema applies to the file in the project; as {@link #isAvailable(VirtualFile)} by default. */
  default boolean isAvailable(@NotNull Project project, @NotNull VirtualFile file) {
    return isAvailable(file);
  }

  default @NotNull String getName() {
    return "";
  }

  default @Nullable VirtualFile getSchemaFile() {
    return null;
  }

  default @Nullable SchemaType getSchemaType() {
    return null;
  }

  default int getOrder() {
    return 0;
  }
}
