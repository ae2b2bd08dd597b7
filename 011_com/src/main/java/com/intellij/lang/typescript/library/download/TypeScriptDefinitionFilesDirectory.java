package com.intellij.lang.typescript.library.download;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The IDE-wide folders of downloaded TypeScript definitions: npm installs "@types/name" packages
 * into the top directory, so each lands in node_modules/@types/name under it.
 */
public final class TypeScriptDefinitionFilesDirectory {
  private static volatile @Nullable VirtualFile ourForcedTypesDirectory;

  private TypeScriptDefinitionFilesDirectory() {
  }

  /** Where npm runs to install definitions. */
  public static @NotNull String getGlobalTypesTopDirectory() {
    return PathManager.getSystemPath() + "/javascript/typings";
  }

  public static @NotNull String getGlobalTypesDirectoryPath() {
    return getGlobalTypesTopDirectory() + "/node_modules/@types";
  }

  /** The folder the definitions of one package go to. */
  public static @NotNull String getGlobalTypesTargetPath(@NotNull String packageName) {
    return getGlobalTypesDirectoryPath() + "/" + packageName;
  }

  public static @Nullable VirtualFile getGlobalTypesDirectory() {
    VirtualFile forced = ourForcedTypesDirectory;
    if (forced != null) return forced;
    return LocalFileSystem.getInstance().findFileByPath(getGlobalTypesDirectoryPath());
  }

  /** Where definitions fetched without the user asking are kept. */
  public static @NotNull String getGlobalAutoDownloadTypesDirectoryPath() {
    return PathManager.getSystemPath() + "/javascript/auto-typings";
  }

  public static @Nullable VirtualFile getGlobalAutoDownloadTypesDirectory() {
    return LocalFileSystem.getInstance().findFileByPath(getGlobalAutoDownloadTypesDirectoryPath());
  }

  /** Uses the given folder as the types directory until the disposable is disposed. */
  public static void forceTypesDirectory(@NotNull Disposable disposable, @NotNull VirtualFile types) {
    ourForcedTypesDirectory = types;
    Disposer.register(disposable, () -> ourForcedTypesDirectory = null);
  }
}
