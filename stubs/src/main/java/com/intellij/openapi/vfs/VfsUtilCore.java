// Stand-in for the host: file-system helpers.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VfsUtilCore {
  /** A set of files (here a plain hash set). */
  public static @NotNull java.util.Set<VirtualFile> createCompactVirtualFileSet() {
    return new java.util.HashSet<>();
  }

  public static @Nullable VirtualFile findRelativeFile(@NotNull String uri, @Nullable VirtualFile base) {
    return base == null ? null : base.findFileByRelativePath(uri);
  }

  public static boolean isAncestor(@NotNull VirtualFile ancestor, @NotNull VirtualFile file, boolean strict) {
    for (VirtualFile f = strict ? file.getParent() : file; f != null; f = f.getParent()) {
      if (f.equals(ancestor)) return true;
    }
    return false;
  }

  /** The deepest folder (or file) both lie under, themselves included; null when they share none. */
  public static @Nullable VirtualFile getCommonAncestor(@NotNull VirtualFile file1, @NotNull VirtualFile file2) {
    for (VirtualFile f = file1; f != null; f = f.getParent()) {
      if (isAncestor(f, file2, false)) return f;
    }
    return null;
  }

  public static @NotNull java.io.File virtualToIoFile(@NotNull VirtualFile file) {
    return new java.io.File(file.getPath());
  }

  /** The path of a URL: what follows its protocol's "://". */
  public static @NotNull String urlToPath(@Nullable String url) {
    if (url == null) return "";
    int index = url.indexOf("://");
    return index < 0 ? url : url.substring(index + 3);
  }

  public static @NotNull String pathToUrl(@NotNull String path) {
    return "file://" + path;
  }

  public static @NotNull String loadText(@NotNull VirtualFile file) throws java.io.IOException {
    return new String(file.contentsToByteArray(), java.nio.charset.StandardCharsets.UTF_8);
  }

  /** The given files without those lying under another of them. */
  public static class DistinctVFilesRootsCollection extends java.util.ArrayList<VirtualFile> {
    public DistinctVFilesRootsCollection(VirtualFile @NotNull [] files) {
      for (VirtualFile file : files) {
        boolean covered = false;
        for (VirtualFile other : files) {
          if (!other.equals(file) && isAncestor(other, file, true)) covered = true;
        }
        if (!covered && !contains(file)) add(file);
      }
    }
  }

  /**
   * The path that leads from src (its folder, when src is a file) to dst, with ".." steps where it goes up; null
   * when the two share no ancestor.
   */
  public static @Nullable String findRelativePath(@NotNull VirtualFile src, @NotNull VirtualFile dst, char separator) {
    VirtualFile from = src.isDirectory() ? src : src.getParent();
    StringBuilder up = new StringBuilder();
    for (VirtualFile ancestor = from; ancestor != null; ancestor = ancestor.getParent()) {
      String below = ancestor.equals(dst) ? "" : getRelativePath(dst, ancestor, separator);
      if (below != null) {
        if (below.isEmpty() && up.length() > 0) up.setLength(up.length() - 1);
        return up + below;
      }
      up.append("..").append(separator);
    }
    return null;
  }

  /** The path of a file below an ancestor, joined with the separator; null when it is not below. */
  public static @Nullable String getRelativePath(@NotNull VirtualFile file, @NotNull VirtualFile ancestor) {
    return getRelativePath(file, ancestor, '/');
  }

  public static @Nullable String getRelativePath(@NotNull VirtualFile file, @NotNull VirtualFile ancestor, char separator) {
    StringBuilder path = new StringBuilder();
    for (VirtualFile f = file; f != null; f = f.getParent()) {
      if (f.equals(ancestor)) return path.toString();
      path.insert(0, path.length() == 0 ? f.getName() : f.getName() + separator);
    }
    return null;
  }

  /** Visits the file and everything under it, depth first; a folder whose visit answers false is not entered. */
  public static void visitChildrenRecursively(@NotNull VirtualFile file, @NotNull VirtualFileVisitor<?> visitor) {
    visit(file, visitor, true);
  }

  /** Hands the file and everything under it that the filter accepts to the iterator, depth first; a folder the filter refuses is not entered; false from the iterator stops the walk. */
  public static boolean iterateChildrenRecursively(@NotNull VirtualFile root, @org.jetbrains.annotations.Nullable VirtualFileFilter filter,
                                                   @NotNull com.intellij.openapi.roots.ContentIterator iterator) {
    if (filter != null && !filter.accept(root)) return true;
    if (!iterator.processFile(root)) return false;
    for (VirtualFile child : root.getChildren()) {
      if (!iterateChildrenRecursively(child, filter, iterator)) return false;
    }
    return true;
  }

  private static void visit(@NotNull VirtualFile file, @NotNull VirtualFileVisitor<?> visitor, boolean root) {
    if (!(root && visitor.skipsRoot()) && !visitor.visitFile(file)) return;
    for (VirtualFile child : file.getChildren()) visit(child, visitor, false);
  }

  public static VirtualFile @NotNull [] toVirtualFileArray(@NotNull java.util.Collection<? extends VirtualFile> files) {
    return files.toArray(VirtualFile.EMPTY_ARRAY);
  }

  /** Whether the URL equals the ancestor URL or lies under it. */
  public static boolean isEqualOrAncestor(@NotNull String ancestorUrl, @NotNull String fileUrl) {
    String ancestor = ancestorUrl.endsWith("/") ? ancestorUrl : ancestorUrl + "/";
    return fileUrl.equals(ancestorUrl) || fileUrl.startsWith(ancestor);
  }

  public static boolean hasInvalidFiles(@org.jetbrains.annotations.NotNull Iterable<? extends VirtualFile> files) {
    for (VirtualFile file : files) {
      if (!file.isValid()) return true;
    }
    return false;
  }

  /** Whether the file or one of its ancestors is in the set. */
  public static boolean isUnder(@NotNull VirtualFile file, @org.jetbrains.annotations.Nullable java.util.Set<? extends VirtualFile> roots) {
    if (roots == null || roots.isEmpty()) return false;
    for (VirtualFile parent = file; parent != null; parent = parent.getParent()) {
      if (roots.contains(parent)) return true;
    }
    return false;
  }
}
