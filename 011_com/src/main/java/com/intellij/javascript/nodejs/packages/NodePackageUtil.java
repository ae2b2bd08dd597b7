package com.intellij.javascript.nodejs.packages;

import org.jetbrains.annotations.Nullable;

import java.util.regex.Pattern;

/** Rules on npm packages. */
public final class NodePackageUtil {
  /** A name, optionally in a scope ({@code @scope/name}), of lower-case URL-safe characters not starting with '.' or '_'. */
  private static final Pattern NPM_NAME = Pattern.compile("(@[a-z0-9~-][a-z0-9._~-]*/)?[a-z0-9~-][a-z0-9._~-]*");
  private static final int MAX_NAME_LENGTH = 214;

  private NodePackageUtil() {
  }

  /** Null when {@code name} may name a package in the npm registry, otherwise why it may not. */
  public static @Nullable String validateNpmPackageName(@Nullable String name) {
    if (name == null || name.isEmpty()) return "Package name cannot be empty";
    if (name.length() > MAX_NAME_LENGTH) return "Package name cannot be longer than " + MAX_NAME_LENGTH + " characters";
    if (name.startsWith(".") || name.startsWith("_")) return "Package name cannot start with a period or an underscore";
    if (!name.equals(name.toLowerCase(java.util.Locale.ROOT))) return "Package name cannot contain capital letters";
    if (!NPM_NAME.matcher(name).matches()) return "Package name can only contain URL-friendly characters";
    return null;
  }
}
