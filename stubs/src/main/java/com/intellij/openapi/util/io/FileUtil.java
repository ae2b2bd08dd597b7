// Stand-in for the host: file helpers; paths compare as the file system does.
package com.intellij.openapi.util.io;

import com.intellij.openapi.util.SystemInfo;
import gnu.trove.TObjectHashingStrategy;

import java.util.Locale;

public class FileUtil extends FileUtilRt {
  public static final TObjectHashingStrategy<String> PATH_HASHING_STRATEGY = new TObjectHashingStrategy<String>() {
    @Override
    public int computeHashCode(String path) {
      return path == null ? 0 : SystemInfo.isFileSystemCaseSensitive ? path.hashCode() : path.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public boolean equals(String a, String b) {
      return a == null ? b == null : b != null && (SystemInfo.isFileSystemCaseSensitive ? a.equals(b) : a.equalsIgnoreCase(b));
    }
  };

  public static @org.jetbrains.annotations.NotNull String getNameWithoutExtension(@org.jetbrains.annotations.NotNull java.io.File file) {
    return getNameWithoutExtension(file.getName());
  }

  public static @org.jetbrains.annotations.NotNull java.io.File createTempDirectory(@org.jetbrains.annotations.NotNull String prefix,
                                                                                   @org.jetbrains.annotations.Nullable String suffix) throws java.io.IOException {
    return java.nio.file.Files.createTempDirectory(prefix + (suffix == null ? "" : suffix)).toFile();
  }

  public static void writeToFile(@org.jetbrains.annotations.NotNull java.io.File file, @org.jetbrains.annotations.NotNull String text) throws java.io.IOException {
    java.io.File parent = file.getParentFile();
    if (parent != null) parent.mkdirs();
    java.nio.file.Files.writeString(file.toPath(), text, java.nio.charset.StandardCharsets.UTF_8);
  }

  /** Folds repeated slashes into one (the path is system-independent). */
  public static @org.jetbrains.annotations.NotNull String normalize(@org.jetbrains.annotations.NotNull String path) {
    return path.replaceAll("/{2,}", "/");
  }

  public static @org.jetbrains.annotations.Nullable String toCanonicalPath(@org.jetbrains.annotations.Nullable String path) {
    return path == null ? null : java.nio.file.Paths.get(path).toAbsolutePath().normalize().toString().replace('\\', '/');
  }

  public static boolean isAncestor(@org.jetbrains.annotations.NotNull java.io.File ancestor, @org.jetbrains.annotations.NotNull java.io.File file, boolean strict) {
    return isAncestor(ancestor.getPath(), file.getPath(), strict);
  }

  public static boolean isAncestor(@org.jetbrains.annotations.NotNull String ancestor, @org.jetbrains.annotations.NotNull String path, boolean strict) {
    java.nio.file.Path a = java.nio.file.Paths.get(ancestor).toAbsolutePath().normalize();
    java.nio.file.Path p = java.nio.file.Paths.get(path).toAbsolutePath().normalize();
    return p.startsWith(a) && !(strict && p.equals(a));
  }
}
