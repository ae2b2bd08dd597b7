/*
 * Subclasses pass a schema name, a folder and an anchor class to the protected constructor. Each
 * getSchemaFile call then looks up the resource again through JsonSchemaProviderFactory.
 */
package com.intellij.lang.javascript;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider;
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A JSON schema shipped as a resource: {@code folder + name}, read through the class loader of {@code resourceClass}. */
public abstract class EmbeddedJsonSchemaFileProvider implements JsonSchemaFileProvider {
  private final String myName;
  private final Class<?> myResourceClass;
  private final String myFolder;

  protected EmbeddedJsonSchemaFileProvider(@NotNull String name, @NotNull Class<?> resourceClass, @NotNull String folder) {
    myName = name;
    myResourceClass = resourceClass;
    myFolder = folder;
  }

  /**
   * Returns the name alone, without the folder.
   */
  public @NotNull String getName() {
    return myName;
  }

  @Override
  public @Nullable VirtualFile getSchemaFile() {
    // The path is a plain concatenation with no separator added. A folder of "/schemas/" and a
    // name of "a.json" give "/schemas/a.json".
    return JsonSchemaProviderFactory.getResourceFile(myResourceClass, myFolder + myName);
  }
}
