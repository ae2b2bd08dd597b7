package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/** Matching of module names against path mapping patterns. */
public final class JSPathMappingsUtil {
  private JSPathMappingsUtil() {
  }

  /** The path joined to the base url (made canonical), or the path itself when it is absolute or there is no base. */
  @NotNull
  public static String getStringPathRelativeBaseUrlOrSelfIfAbsolute(@NotNull String baseUrl, @NotNull String path) {
    if (baseUrl.isEmpty() || FileUtil.isAbsolute(path)) return path;
    return FileUtil.toCanonicalPath(baseUrl + "/" + path);
  }

  @NotNull
  public static JSModulePattern createPatternForString(@NotNull String pattern) {
    return new JSModulePattern(pattern);
  }

  /** As {@link #createPatternForString(String)}; with canStartWith a pattern without a wildcard also matches paths below it. */
  @NotNull
  public static JSModulePattern createPatternForString(@NotNull String pattern, boolean canStartWith) {
    return new JSModulePattern(pattern, canStartWith);
  }

  /** The file the path names: itself when absolute, else relative to the base url. */
  @Nullable
  public static VirtualFile getPathRelativeBaseUrlOrSelfIfAbsolute(@NotNull VirtualFile baseUrl, @NotNull String path) {
    if (FileUtil.isAbsolute(path)) return LocalFileSystem.getInstance().findFileByPath(path);
    return baseUrl.findFileByRelativePath(path);
  }

  /**
   * The pattern that matches the path best, with the text its wildcard stands for: a pattern without a wildcard that
   * equals the path wins, else the matching pattern with the longest text before its wildcard. Null when none matches.
   */
  @Nullable
  public static Pair<JSModulePattern, String> findMaxElementByPaths(@NotNull String path, @NotNull Collection<JSModulePattern> patterns) {
    JSModulePattern best = null;
    String bestMatch = null;
    for (JSModulePattern pattern : patterns) {
      String match = pattern.match(path);
      if (match == null) continue;
      if (!pattern.hasWildcard()) return Pair.create(pattern, match);
      if (best == null || pattern.getPrefix().length() > best.getPrefix().length()) {
        best = pattern;
        bestMatch = match;
      }
    }
    return best == null ? null : Pair.create(best, bestMatch);
  }
}
