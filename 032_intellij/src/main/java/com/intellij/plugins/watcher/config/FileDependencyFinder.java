package com.intellij.plugins.watcher.config;

import com.intellij.openapi.extensions.ExtensionPointName;

import org.jetbrains.annotations.Nullable;

/**
 * Extension point for finding the files that depend on a changed file, by the changed file's
 * extension.
 */
public abstract class FileDependencyFinder {
  public static final ExtensionPointName<FileDependencyFinder> EP_NAME = ExtensionPointName.create("com.intellij.plugins.watcher.dependencyFinder");

  public abstract boolean accept(@Nullable String fileExtension);
}
