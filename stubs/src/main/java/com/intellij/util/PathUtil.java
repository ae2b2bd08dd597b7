// Stand-in for the host: path helpers.
package com.intellij.util;

public final class PathUtil {
  private PathUtil() {
  }

  /** The jar or class folder the class was loaded from, or null when unknown. */
  public static String getJarPathForClass(@org.jetbrains.annotations.NotNull Class<?> aClass) {
    java.security.CodeSource source = aClass.getProtectionDomain().getCodeSource();
    if (source == null || source.getLocation() == null) return null;
    try {
      return new java.io.File(source.getLocation().toURI()).getPath();
    }
    catch (java.net.URISyntaxException | IllegalArgumentException e) {
      return null;
    }
  }

  /** Whether the text can name a file: not empty, not "." or "..", and without path separators or characters file systems refuse. */
  public static boolean isValidFileName(@org.jetbrains.annotations.Nullable String fileName) {
    if (fileName == null || fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) return false;
    for (int i = 0; i < fileName.length(); i++) {
      char c = fileName.charAt(i);
      if (c < 32 || "/\\:*?\"<>|".indexOf(c) >= 0) return false;
    }
    return true;
  }

  /** {@code name.extension}, or the name alone when the extension is empty. */
  public static String makeFileName(String name, String extension) {
    return extension == null || extension.isEmpty() ? name : name + "." + extension;
  }

  /** "C:\\dir" becomes "c:\\dir": a drive letter in lower case. */
  public static @org.jetbrains.annotations.NotNull String driveLetterToLowerCase(@org.jetbrains.annotations.NotNull String path) {
    return path.length() > 1 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0)) ? Character.toLowerCase(path.charAt(0)) + path.substring(1) : path;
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
