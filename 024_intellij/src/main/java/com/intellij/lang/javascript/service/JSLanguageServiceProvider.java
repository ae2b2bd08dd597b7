package com.intellij.lang.javascript.service;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the language services of one kind that a project has, and the one that serves a file.
 */
public interface JSLanguageServiceProvider {
  ExtensionPointName<JSLanguageServiceProvider> EP_NAME = ExtensionPointName.create("JavaScript.languageServiceProvider");

  static @NotNull List<JSLanguageServiceProvider> getProviders(@NotNull Project project) {
    return List.of(EP_NAME.getExtensions(project));
  }

  /** The services of every provider of the project. */
  static @NotNull List<JSLanguageService> getLanguageServices(@NotNull Project project) {
    List<JSLanguageService> result = new ArrayList<>();
    for (JSLanguageServiceProvider provider : getProviders(project)) {
      result.addAll(provider.getAllServices());
    }
    return result;
  }

  @NotNull List<? extends JSLanguageService> getAllServices();

  @Nullable JSLanguageService getService(@NotNull VirtualFile file);

  /** Whether the file may be served at all, decided without looking the service up. */
  boolean isCandidate(@NotNull VirtualFile file);

  default boolean isHighlightingCandidate(@NotNull VirtualFile file) {
    return isCandidate(file);
  }

  /** The service of a candidate file, or null. */
  default @Nullable JSLanguageService findRelevantService(@NotNull VirtualFile file) {
    return isCandidate(file) ? getService(file) : null;
  }
}
