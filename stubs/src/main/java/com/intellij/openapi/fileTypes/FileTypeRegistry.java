// Stand-in for the host: the registry of file types.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class FileTypeRegistry {
  private static final FileTypeRegistry ourInstance = new FileTypeRegistry();

  public static @NotNull FileTypeRegistry getInstance() {
    return ourInstance;
  }

  /** The file types that the descriptor registers. */
  public FileType @NotNull [] getRegisteredFileTypes() {
    com.intellij.ide.plugins.PluginDescriptorRegistry registry = com.intellij.ide.plugins.PluginDescriptorRegistry.getInstance();
    java.util.List<FileType> types = new java.util.ArrayList<>();
    for (com.intellij.ide.plugins.PluginDescriptorRegistry.Registration registration : registry.getExtensions("com.intellij.fileType")) {
      if (registry.getInstance(registration) instanceof FileType type) types.add(type);
    }
    return types.toArray(new FileType[0]);
  }

  /** The registered file type whose default extension the name ends with. */
  public @NotNull FileType getFileTypeByFileName(@NotNull String fileName) {
    for (FileType type : getRegisteredFileTypes()) {
      if (!type.getDefaultExtension().isEmpty() && fileName.endsWith("." + type.getDefaultExtension())) return type;
    }
    return UnknownFileType.INSTANCE;
  }

  /** The registered file type whose default extension is the given one. */
  public @NotNull FileType getFileTypeByExtension(@NotNull String extension) {
    return getFileTypeByFileName("." + extension);
  }

  /** The registered file type of that name, or null. */
  public @org.jetbrains.annotations.Nullable FileType findFileTypeByName(@NotNull String fileTypeName) {
    for (FileType type : getRegisteredFileTypes()) {
      if (fileTypeName.equals(type.getName())) return type;
    }
    return null;
  }

  public boolean isFileOfType(@NotNull VirtualFile file, @NotNull FileType type) {
    return file.getFileType() == type;
  }
}
