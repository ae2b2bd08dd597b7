package com.intellij.javascript.nodejs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The dependency sections of package.json, named as their keys. */
public enum PackageJsonDependency {
  dependencies,
  devDependencies,
  peerDependencies,
  optionalDependencies,
  bundledDependencies;

  /** The section a top-level key names; "bundleDependencies" is the other spelling of "bundledDependencies". */
  public static @Nullable PackageJsonDependency findDependencyByName(@NotNull String key) {
    if ("bundleDependencies".equals(key)) {
      return bundledDependencies;
    }
    for (PackageJsonDependency dependency : values()) {
      if (dependency.name().equals(key)) {
        return dependency;
      }
    }
    return null;
  }
}
