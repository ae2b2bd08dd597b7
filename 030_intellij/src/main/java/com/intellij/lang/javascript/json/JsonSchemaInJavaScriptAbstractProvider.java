package com.intellij.lang.javascript.json;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A JSON schema applied to parts of JavaScript files: the schema file, and which elements it covers. */
public abstract class JsonSchemaInJavaScriptAbstractProvider implements JsonSchemaFileProvider {
  private final VirtualFile mySchemaFile;

  protected JsonSchemaInJavaScriptAbstractProvider(@Nullable VirtualFile schemaFile) {
    mySchemaFile = schemaFile;
  }

  @Override
  public @Nullable VirtualFile getSchemaFile() {
    return mySchemaFile;
  }

  /** Whether the schema applies at this element of a file the provider is available for. */
  protected abstract boolean isInPoweredArea(@NotNull PsiElement element);
}
