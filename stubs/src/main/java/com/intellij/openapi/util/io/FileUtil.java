// Stand-in for the host: file helpers; paths compare as the file system does.
package com.intellij.openapi.util.io;

import com.intellij.openapi.util.SystemInfo;
import gnu.trove.TObjectHashingStrategy;

import java.util.Locale;

public class FileUtil extends FileUtilRt {
  /** The path with the user's home folder at its start shown as "~". */
  public static @org.jetbrains.annotations.NotNull String getLocationRelativeToUserHome(@org.jetbrains.annotations.NotNull String path) {
    String home = System.getProperty("user.home");
    if (home != null && !home.isEmpty() && path.startsWith(home)
        && (path.length() == home.length() || path.charAt(home.length()) == '/' || path.charAt(home.length()) == java.io.File.separatorChar)) {
      return "~" + path.substring(home.length());
    }
    return path;
  }

  /** As the one-argument form; with unixOnly the home is shortened to ~ on Unix-like systems only. */
  public static @org.jetbrains.annotations.NotNull String getLocationRelativeToUserHome(@org.jetbrains.annotations.Nullable String path,
                                                                                      boolean unixOnly) {
    if (path == null) return "";
    if (unixOnly && !com.intellij.openapi.util.SystemInfo.isUnix) return path;
    return getLocationRelativeToUserHome(path);
  }

  /** Creates the directory with its missing parents; whether it exists afterwards. */
  /** True when a file or directory stands at the path. */
  public static boolean exists(@org.jetbrains.annotations.Nullable String path) {
    return path != null && new java.io.File(path).exists();
  }

  /** Copies the directory's files and subdirectories into {@code toDir}, replacing files already there. */
  public static void copyDir(@org.jetbrains.annotations.NotNull java.io.File fromDir, @org.jetbrains.annotations.NotNull java.io.File toDir) throws java.io.IOException {
    java.nio.file.Path from = fromDir.toPath();
    java.nio.file.Path to = toDir.toPath();
    try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(from)) {
      for (java.nio.file.Path source : (Iterable<java.nio.file.Path>)paths::iterator) {
        java.nio.file.Path target = to.resolve(from.relativize(source).toString());
        if (java.nio.file.Files.isDirectory(source)) {
          java.nio.file.Files.createDirectories(target);
        }
        else {
          java.nio.file.Files.copy(source, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /** Deletes the file, or the folder with everything in it; true when nothing is left. */
  public static boolean delete(@org.jetbrains.annotations.NotNull java.io.File file) {
    java.io.File[] children = file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
    if (children != null) {
      for (java.io.File child : children) delete(child);
    }
    return file.delete() || !file.exists();
  }

  /** Deletes the file, or the folder with everything in it. */
  public static void delete(@org.jetbrains.annotations.NotNull java.nio.file.Path path) {
    // Ignores whether the deletion succeeded, while the platform's FileUtil.delete(Path) throws an
    // IOException when it fails.
    delete(path.toFile());
  }

  public static boolean createDirectory(@org.jetbrains.annotations.NotNull java.io.File path) {
    return path.isDirectory() || path.mkdirs();
  }

  /** Absolute in the Unix or the Windows sense. */
  public static boolean isAbsolutePlatformIndependent(@org.jetbrains.annotations.NotNull String path) {
    return path.startsWith("/") || isWindowsAbsolutePath(path);
  }

  /** {@code path} relative to {@code base}, with {@code separator} between names. */
  public static @org.jetbrains.annotations.Nullable String getRelativePath(@org.jetbrains.annotations.NotNull String base, @org.jetbrains.annotations.NotNull String path, char separator) {
    java.nio.file.Path b = java.nio.file.Paths.get(base).normalize();
    java.nio.file.Path p = java.nio.file.Paths.get(path).normalize();
    if (b.isAbsolute() != p.isAbsolute()) return null;
    return b.relativize(p).toString().replace(java.io.File.separatorChar, separator);
  }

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
    // The suffix is joined to the prefix, so the random part of the name comes after it; the
    // platform's version ends the name with the suffix.
    return java.nio.file.Files.createTempDirectory(prefix + (suffix == null ? "" : suffix)).toFile();
  }

  public static @org.jetbrains.annotations.NotNull java.io.File createTempDirectory(@org.jetbrains.annotations.NotNull String prefix,
                                                                                   @org.jetbrains.annotations.Nullable String suffix,
                                                                                   boolean deleteOnExit) throws java.io.IOException {
    java.io.File dir = createTempDirectory(prefix, suffix);
    if (deleteOnExit) dir.deleteOnExit();
    return dir;
  }

  public static @org.jetbrains.annotations.NotNull String loadFile(@org.jetbrains.annotations.NotNull java.io.File file) throws java.io.IOException {
    return loadFile(file, "UTF-8");
  }

  public static @org.jetbrains.annotations.NotNull String loadFile(@org.jetbrains.annotations.NotNull java.io.File file, @org.jetbrains.annotations.Nullable String encoding) throws java.io.IOException {
    return new String(java.nio.file.Files.readAllBytes(file.toPath()), encoding == null ? java.nio.charset.Charset.defaultCharset() : java.nio.charset.Charset.forName(encoding));
  }

  public static @org.jetbrains.annotations.NotNull String loadFile(@org.jetbrains.annotations.NotNull java.io.File file, @org.jetbrains.annotations.NotNull java.nio.charset.Charset charset) throws java.io.IOException {
    return new String(java.nio.file.Files.readAllBytes(file.toPath()), charset);
  }

  public static void writeToFile(@org.jetbrains.annotations.NotNull java.io.File file, @org.jetbrains.annotations.NotNull String text) throws java.io.IOException {
    java.io.File parent = file.getParentFile();
    if (parent != null) parent.mkdirs();
    java.nio.file.Files.writeString(file.toPath(), text, java.nio.charset.StandardCharsets.UTF_8);
  }

  /** Whether two file names are the same (case counts). */
  public static boolean namesEqual(@org.jetbrains.annotations.Nullable String name1, @org.jetbrains.annotations.Nullable String name2) {
    // Case always counts here; the platform's namesEqual ignores case where the file system is
    // case-insensitive.
    return java.util.Objects.equals(name1, name2);
  }

  /** Whether two paths name the same file: equal once separators and repeated slashes are made alike (case counts). */
  public static boolean pathsEqual(@org.jetbrains.annotations.Nullable String path1, @org.jetbrains.annotations.Nullable String path2) {
    if (path1 == null || path2 == null) return path1 == path2;
    // Case always counts here, while the platform ignores it where the file system is
    // case-insensitive.
    return normalize(path1.replace('\\', '/')).equals(normalize(path2.replace('\\', '/')));
  }

  /** Folds repeated slashes into one (the path is system-independent). */
  public static @org.jetbrains.annotations.NotNull String normalize(@org.jetbrains.annotations.NotNull String path) {
    return path.replaceAll("/{2,}", "/");
  }

  /** Null only for a null path. */
  public static String toCanonicalPath(@org.jetbrains.annotations.Nullable String path) {
    // A relative path is made absolute against the working directory here; the platform's version
    // only folds "." and ".." within the text.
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

  public static @org.jetbrains.annotations.NotNull String join(@org.jetbrains.annotations.NotNull String @org.jetbrains.annotations.NotNull ... parts) {
    return String.join(java.io.File.separator, parts);
  }

  public static void asyncDelete(@org.jetbrains.annotations.NotNull java.io.File file) {
    // File.delete removes only a file or an empty folder, so a folder with content stays; the
    // platform's asyncDelete removes the whole tree.
    new Thread(() -> file.delete(), "async delete").start();
  }

  /** An Ant pattern as a regular expression: "**" spans directories, "*" and "?" stay within one. */
  public static @org.jetbrains.annotations.NotNull String convertAntToRegexp(@org.jetbrains.annotations.NotNull String antPattern) {
    StringBuilder regexp = new StringBuilder();
    for (int i = 0; i < antPattern.length(); i++) {
      char c = antPattern.charAt(i);
      if (c == '*' && i + 1 < antPattern.length() && antPattern.charAt(i + 1) == '*') {
        regexp.append(".*");
        i++;
      }
      else if (c == '*') regexp.append("[^/]*");
      else if (c == '?') regexp.append("[^/]");
      else if ("\\.[]{}()+-^$|".indexOf(c) >= 0) regexp.append('\\').append(c);
      else regexp.append(c);
    }
    return regexp.toString();
  }

  public static boolean isWindowsAbsolutePath(@org.jetbrains.annotations.NotNull String path) {
    return path.length() >= 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':';
  }

  public static boolean isAbsolute(@org.jetbrains.annotations.NotNull String path) {
    return new java.io.File(path).isAbsolute() || isWindowsAbsolutePath(path) || path.startsWith("/");
  }

  public static @org.jetbrains.annotations.Nullable String toCanonicalPath(@org.jetbrains.annotations.Nullable String path, char separator) {
    if (path == null) return null;
    java.util.Deque<String> parts = new java.util.ArrayDeque<>();
    for (String part : path.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1)) {
      if (part.equals("..") && !parts.isEmpty() && !parts.peekLast().isEmpty()) parts.removeLast();
      else if (!part.equals(".") && !(part.isEmpty() && !parts.isEmpty())) parts.addLast(part);
    }
    return String.join(String.valueOf(separator), parts);
  }

  public static @org.jetbrains.annotations.NotNull java.io.File createTempFile(@org.jetbrains.annotations.NotNull String prefix, @org.jetbrains.annotations.Nullable String suffix) throws java.io.IOException {
    return java.io.File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, suffix);
  }

  public static @org.jetbrains.annotations.NotNull java.io.File createTempFile(@org.jetbrains.annotations.NotNull String prefix, @org.jetbrains.annotations.Nullable String suffix, boolean deleteOnExit) throws java.io.IOException {
    java.io.File file = createTempFile(prefix, suffix);
    if (deleteOnExit) file.deleteOnExit();
    return file;
  }

  public static char @org.jetbrains.annotations.NotNull [] adaptiveLoadText(@org.jetbrains.annotations.NotNull java.io.Reader reader) throws java.io.IOException {
    StringBuilder sb = new StringBuilder();
    char[] buffer = new char[8192];
    for (int n; (n = reader.read(buffer)) > 0; ) sb.append(buffer, 0, n);
    return sb.toString().toCharArray();
  }

  /** The non-empty names of a path, split at the system's separator. */
  public static @org.jetbrains.annotations.NotNull java.util.List<String> splitPath(@org.jetbrains.annotations.NotNull String path) {
    java.util.List<String> parts = new java.util.ArrayList<>();
    for (String part : path.split(java.util.regex.Pattern.quote(java.io.File.separator))) {
      if (!part.isEmpty()) parts.add(part);
    }
    return parts;
  }

  /** A leading "~" stands for the user's home directory. */
  public static @org.jetbrains.annotations.NotNull String expandUserHome(@org.jetbrains.annotations.NotNull String path) {
    if (path.equals("~") || path.startsWith("~/") || path.startsWith("~\\")) {
      return System.getProperty("user.home") + path.substring(1);
    }
    return path;
  }

  /** The path with every slash and backslash turned into the separator. */
  public static @org.jetbrains.annotations.NotNull String toSystemDependentName(@org.jetbrains.annotations.NotNull String path, char separator) {
    return path.replace('/', separator).replace('\\', separator);
  }

  /** Copies what the folder holds (not the folder itself) into the other folder. */
  public static void copyDirContent(@org.jetbrains.annotations.NotNull java.io.File fromDir, @org.jetbrains.annotations.NotNull java.io.File toDir) throws java.io.IOException {
    java.io.File[] children = fromDir.listFiles();
    if (children == null) return;
    for (java.io.File child : children) {
      java.io.File target = new java.io.File(toDir, child.getName());
      if (child.isDirectory()) copyDir(child, target);
      else java.nio.file.Files.copy(child.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
