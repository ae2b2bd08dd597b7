package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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
   * The elements are patterns or path mappings (matched by their pattern).
   */
  @Nullable
  public static <T> Pair<T, String> findMaxElementByPaths(@NotNull String path, @NotNull Collection<? extends T> patterns) {
    T best = null;
    JSModulePattern bestPattern = null;
    String bestMatch = null;
    for (T element : patterns) {
      JSModulePattern pattern = element instanceof JSModulePathSubstitution substitution
                                ? new JSModulePattern(substitution.getPattern(), substitution.canStartWith())
                                : (JSModulePattern)element;
      String match = pattern.match(path);
      if (match == null) continue;
      if (!pattern.hasWildcard()) return Pair.create(element, match);
      if (bestPattern == null || pattern.getPrefix().length() > bestPattern.getPrefix().length()) {
        best = element;
        bestPattern = pattern;
        bestMatch = match;
      }
    }
    return bestPattern == null ? null : Pair.create(best, bestMatch);
  }

  /** The path from the folder's path, as {@link #getStringPathRelativeBaseUrlOrSelfIfAbsolute(String, String)}. */
  @NotNull
  public static String getStringPathRelativeBaseUrlOrSelfIfAbsolute(@NotNull VirtualFile baseUrl, @NotNull String path) {
    return getStringPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl.getPath(), path);
  }

  /**
   * The mappings of a path mapping of one kind: with forFile, those the rest of a name can be followed below folder
   * by folder (pattern and mapping both end with their wildcard, or a pattern that may start a name maps to a plain
   * path); without, the others, whose wildcard text is put in place as a whole.
   */
  @NotNull
  public static Collection<String> getMappings(@NotNull JSModulePathSubstitution substitution, @Nullable String matchedStar, boolean forFile) {
    boolean patternEndsWithStar = isPatternOrMappingEndsWithStar(substitution.getPattern());
    List<String> result = new ArrayList<>();
    for (String mapping : substitution.getMappings()) {
      boolean followsFolders = patternEndsWithStar && isPatternOrMappingEndsWithStar(mapping) ||
                               substitution.canStartWith() && !mapping.contains("*");
      if (followsFolders == forFile) result.add(mapping);
    }
    return result;
  }

  /** Whether the pattern or mapping has its only wildcard at its end ("lib/*"). */
  public static boolean isPatternOrMappingEndsWithStar(@NotNull String patternOrMapping) {
    return patternOrMapping.endsWith("*") && patternOrMapping.indexOf('*') == patternOrMapping.length() - 1;
  }

  /** The pattern or mapping without its trailing wildcard ("lib/*" gives "lib/"); unchanged when it has none at its end. */
  @NotNull
  public static String getPatternOrMappingWithoutStar(@NotNull String patternOrMapping) {
    return isPatternOrMappingEndsWithStar(patternOrMapping) ? patternOrMapping.substring(0, patternOrMapping.length() - 1) : patternOrMapping;
  }

  /** The mapping with its wildcard replaced by the matched text; unchanged when there is no matched text. */
  @NotNull
  public static String replaceStarForMapping(@NotNull String mapping, @Nullable String matchedStar) {
    return matchedStar == null ? mapping : mapping.replace("*", matchedStar);
  }
}
