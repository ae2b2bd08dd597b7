// Stand-in for the host: a version of up to three numbers, read from text like "2.9.1".
package com.intellij.openapi.util;

import org.jetbrains.annotations.Nullable;

public final class Version {
  public final int major;
  public final int minor;
  public final int bugfix;

  public Version(int major, int minor, int bugfix) {
    this.major = major;
    this.minor = minor;
    this.bugfix = bugfix;
  }

  /** The leading numbers of the text, separated by dots (missing ones are 0); null when it starts with none. */
  @Nullable
  public static Version parseVersion(@Nullable String text) {
    if (text == null) return null;
    String[] parts = text.trim().split("[.\\-+ ]");
    int[] numbers = new int[3];
    int count = 0;
    for (String part : parts) {
      if (count == 3 || part.isEmpty() || !part.chars().allMatch(Character::isDigit)) break;
      numbers[count++] = Integer.parseInt(part);
    }
    return count == 0 ? null : new Version(numbers[0], numbers[1], numbers[2]);
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + bugfix;
  }
}
