// Stand-in for the host: path helpers.
package com.intellij.util;

public final class PathUtil {
  private PathUtil() {
  }

  /** The jar or class folder the class was loaded from, or null when unknown. */
  public static @org.jetbrains.annotations.Nullable String getJarPathForClass(@org.jetbrains.annotations.NotNull Class<?> aClass) {
    java.security.CodeSource source = aClass.getProtectionDomain().getCodeSource();
    if (source == null || source.getLocation() == null) return null;
    try {
      return new java.io.File(source.getLocation().toURI()).getPath();
    }
    catch (java.net.URISyntaxException | IllegalArgumentException e) {
      return null;
    }
  }

  /** {@code name.extension}, or the name alone when the extension is empty. */
  public static String makeFileName(String name, String extension) {
    return extension == null || extension.isEmpty() ? name : name + "." + extension;
  }

  public static String toSystemIndependentName(String path) {
    return path.replace('\\', '/');
  }

  public static String getParentPath(String path) {
    String normalized = path.replace('\\', '/');
    int index = normalized.lastIndexOf('/');
    return index < 0 ? "" : path.substring(0, index);
  }

  /** The last name of a path, either separator. */
  public static @org.jetbrains.annotations.NotNull String getFileName(@org.jetbrains.annotations.NotNull String path) {
    String normalized = path.replace('\\', '/');
    if (normalized.endsWith("/") && normalized.length() > 1) normalized = normalized.substring(0, normalized.length() - 1);
    return normalized.substring(normalized.lastIndexOf('/') + 1);
  }
}
