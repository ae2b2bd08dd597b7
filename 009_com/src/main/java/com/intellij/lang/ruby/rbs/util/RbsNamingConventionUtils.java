package com.intellij.lang.ruby.rbs.util;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * RBS naming rules. Interface names start with an underscore and a capital letter ({@code _Each});
 * type alias names start with a lower-case letter, optionally after an underscore ({@code foo},
 * {@code _foo}). For qualified names ({@code Foo::_Each}) the last segment counts.
 */
public final class RbsNamingConventionUtils {
  private static final Pattern INTERFACE_NAME = Pattern.compile("_[A-Z]\\w*");
  private static final Pattern TYPE_ALIAS_NAME = Pattern.compile("_?[a-z]\\w*");

  private RbsNamingConventionUtils() {}

  public static boolean isValidInterfaceName(@NotNull String name) {
    return INTERFACE_NAME.matcher(getLastSegment(name)).matches();
  }

  public static boolean isValidTypeAliasName(@NotNull String name) {
    return TYPE_ALIAS_NAME.matcher(getLastSegment(name)).matches();
  }

  private static @NotNull String getLastSegment(@NotNull String name) {
    int index = name.lastIndexOf("::");
    return index < 0 ? name : name.substring(index + 2);
  }
}
