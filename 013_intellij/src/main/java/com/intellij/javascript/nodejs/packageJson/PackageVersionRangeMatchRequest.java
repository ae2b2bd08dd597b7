/*
 * Holds the three strings that name one range check (package name, the range declared for it, the
 * version found installed), plus the package.json file the range came from when it is known. Two
 * requests with the same three strings are equal and hash alike whatever file they carry, so a
 * request can key a map of answers. The strings are stored exactly as given, with no checks or
 * trimming.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/** Does the installed version of a package satisfy the range package.json declares? */
public final class PackageVersionRangeMatchRequest {
  private final String myPackageName;
  private final String myVersionRange;
  private final String myVersion;
  private final @Nullable VirtualFile myPackageJson;

  public PackageVersionRangeMatchRequest(@NotNull String packageName, @NotNull String versionRange, @NotNull String version) {
    this(packageName, versionRange, version, null);
  }

  public PackageVersionRangeMatchRequest(@NotNull String packageName, @NotNull String versionRange, @NotNull String version,
                                         @Nullable VirtualFile packageJson) {
    myPackageName = packageName;
    myVersionRange = versionRange;
    myVersion = version;
    myPackageJson = packageJson;
  }

  public @NotNull String getPackageName() {
    return myPackageName;
  }

  public @NotNull String getVersionRange() {
    return myVersionRange;
  }

  public @NotNull String getVersion() {
    return myVersion;
  }

  /** The package.json the range comes from, if known; it plays no part in equality. */
  public @Nullable VirtualFile getPackageJson() {
    return myPackageJson;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PackageVersionRangeMatchRequest)) return false;
    PackageVersionRangeMatchRequest that = (PackageVersionRangeMatchRequest)o;
    // The file is not compared: requests for "react", "^18.0.0", "18.2.0" read from two different
    // package.json files are equal.
    return myPackageName.equals(that.myPackageName) && myVersionRange.equals(that.myVersionRange) && myVersion.equals(that.myVersion);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal requests always get equal hashes.
    return Objects.hash(myPackageName, myVersionRange, myVersion);
  }

  @Override
  public String toString() {
    // Gives e.g. "react ^18.0.0 18.2.0"; a range with spaces, such as ">=1 <2", runs into the
    // other parts.
    return myPackageName + " " + myVersionRange + " " + myVersion;
  }
}
