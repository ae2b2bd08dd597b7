// Stand-in for the host: a semantic version, major.minor.patch with an optional pre-release part.
package com.intellij.util.text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SemVer implements Comparable<SemVer> {
  private static final Pattern PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(?:-([^+\\s]+))?(?:\\+\\S*)?");

  private final String myRawVersion;
  private final int myMajor;
  private final int myMinor;
  private final int myPatch;
  private final String myPreRelease;

  public SemVer(@NotNull String rawVersion, int major, int minor, int patch) {
    this(rawVersion, major, minor, patch, null);
  }

  public SemVer(@NotNull String rawVersion, int major, int minor, int patch, @Nullable String preRelease) {
    myRawVersion = rawVersion;
    myMajor = major;
    myMinor = minor;
    myPatch = patch;
    myPreRelease = preRelease;
  }

  /** Stands for a version that could not be found out. */
  public static final SemVer UNKNOWN = new SemVer("(unknown version)", 0, 0, 0);

  /** The version the text gives, or {@link #UNKNOWN} where it gives none. */
  public static @NotNull SemVer parseFromTextNonNullize(@Nullable String text) {
    SemVer version = parseFromText(text);
    return version != null ? version : UNKNOWN;
  }

  /** The version a text such as "1.2.3" or "v1.2.3-beta.1" gives, or null for any other text. */
  public static @Nullable SemVer parseFromText(@Nullable String text) {
    if (text == null) return null;
    String trimmed = text.trim();
    Matcher m = PATTERN.matcher(trimmed.startsWith("v") ? trimmed.substring(1) : trimmed);
    if (!m.matches()) return null;
    return new SemVer(text, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group(4));
  }

  public @NotNull String getRawVersion() {
    return myRawVersion;
  }

  /** The version written back as major.minor.patch, with "-preRelease" when it has one. */
  public @NotNull String getParsedVersion() {
    return myMajor + "." + myMinor + "." + myPatch + (myPreRelease != null ? "-" + myPreRelease : "");
  }

  public int getMajor() {
    return myMajor;
  }

  public int getMinor() {
    return myMinor;
  }

  /** The pre-release part after the dash ("beta.1" of 1.0.0-beta.1), or null. */
  public @Nullable String getPreRelease() {
    return myPreRelease;
  }

  public int getPatch() {
    return myPatch;
  }

  /** Orders by major, minor, patch, then pre-release: a release follows its pre-releases, whose dot-separated parts compare
   *  numerically where both are numbers, a number before a word, and a shorter list first when one is a prefix. */
  @Override
  public int compareTo(@NotNull SemVer o) {
    int c = myMajor != o.myMajor ? Integer.compare(myMajor, o.myMajor)
            : myMinor != o.myMinor ? Integer.compare(myMinor, o.myMinor) : Integer.compare(myPatch, o.myPatch);
    if (c != 0 || java.util.Objects.equals(myPreRelease, o.myPreRelease)) return c;
    if (myPreRelease == null || o.myPreRelease == null) return myPreRelease == null ? 1 : -1;
    String[] a = myPreRelease.split("\\."), b = o.myPreRelease.split("\\.");
    for (int i = 0; i < Math.min(a.length, b.length); i++) {
      boolean na = a[i].matches("\\d+"), nb = b[i].matches("\\d+");
      c = na && nb ? new java.math.BigInteger(a[i]).compareTo(new java.math.BigInteger(b[i])) : na != nb ? (na ? -1 : 1) : a[i].compareTo(b[i]);
      if (c != 0) return c;
    }
    return Integer.compare(a.length, b.length);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SemVer && compareTo((SemVer)o) == 0;
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(myMajor, myMinor, myPatch, myPreRelease);
  }

  @Override
  public String toString() {
    return myRawVersion;
  }

  public boolean isGreaterOrEqualThan(int major, int minor, int patch) {
    if (getMajor() != major) return getMajor() > major;
    if (getMinor() != minor) return getMinor() > minor;
    return getPatch() >= patch;
  }
}
