package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/** One path mapping of a config: a module name pattern (with at most one {@code *}) and the paths it stands for. */
public interface JSModulePathSubstitution {
  @NotNull
  String getPattern();

  /** Whether the pattern also matches names that only start with it. */
  boolean canStartWith();

  @NotNull
  Collection<String> getMappings();

  /** The module name the mapping is declared under, as written (with its {@code *}, if any). */
  default @NotNull String getMappedName() {
    return getPattern();
  }

  /** The config element that declares the mapping, if any. */
  default @Nullable PsiElement getElement() {
    return null;
  }

  /** A pattern without {@code *} that matches only its own text names one file or folder. */
  default boolean isExact() {
    return !canStartWith() && !getPattern().contains("*");
  }

  /**
   * The folder part of the mapping before its {@code *} (up to the last '/'), which mapped names are counted from;
   * null when that part has no '/'. For "src/lib/*" it is "src/lib".
   */
  default @Nullable String getPathPrefix(@NotNull String mapping) {
    int separatorIndex = getPrefixSeparatorIndex(mapping);
    return separatorIndex >= 0 ? mapping.substring(0, separatorIndex) : null;
  }

  /** The rest of the mapping after its folder part, with the leading '/': "/*" for "src/lib/*", the whole "lib*" for "lib*". */
  default @NotNull String getMappedString(@NotNull String mapping) {
    int separatorIndex = getPrefixSeparatorIndex(mapping);
    return separatorIndex >= 0 ? mapping.substring(separatorIndex) : mapping;
  }

  /** The module name for the text a mapping's {@code *} matched: the pattern with its {@code *} replaced, else the text appended. */
  default @NotNull String applyPattern(@NotNull String matched) {
    String pattern = getPattern();
    return pattern.contains("*") ? pattern.replace("*", matched) : pattern + matched;
  }

  private static int getPrefixSeparatorIndex(@NotNull String mapping) {
    int starIndex = mapping.indexOf('*');
    return (starIndex < 0 ? mapping : mapping.substring(0, starIndex)).lastIndexOf('/');
  }
}
