package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** How the path of an import is built: the place it is written at, the file imported and the path options in force there. */
public interface JSImportPathConfiguration {
  /** Whether the path keeps the file's extension. */
  boolean forceExtension();

  /** Whether paths from the roots are tried (absolute paths). */
  boolean isProcessRootPaths();

  @NotNull
  VirtualFile getFileToImport();

  /** The element the import is written for. */
  @NotNull
  PsiElement getPlace();

  /** The project of the place. */
  default @NotNull com.intellij.openapi.project.Project getProject() {
    return getPlace().getProject();
  }

  @Nullable
  PsiElement getElementToImport();

  @Nullable
  TypeScriptConfig getTsConfig();

  /** The root the place lies under, or null where none is known. */
  default @Nullable VirtualFile getPlaceRoot() {
    return null;
  }

  /** The root the imported file lies under, or null where none is known. */
  default @Nullable VirtualFile getImportedFileRoot() {
    return null;
  }

  /** The name the import binds, or null to keep the exported one. */
  default @Nullable String getImportedName() {
    return null;
  }

  boolean useExistingImports();

  boolean usePathMappings();

  /** Whether a relative path is kept where the place and the file fall under the same path mapping. */
  boolean relativeForSamePathMappings();

  /** The file extensions, with their dots, that an import may leave out. */
  String[] extensions();
}
