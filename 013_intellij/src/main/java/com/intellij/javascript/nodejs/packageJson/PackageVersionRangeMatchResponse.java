/*
 * Carries the outcome of checking one request: whether the version fell in the range, and whether
 * the version and the range could each be read. All four values are stored as the constructor gets
 * them and are never recomputed.
 */
package com.intellij.javascript.nodejs.packageJson;

import org.jetbrains.annotations.NotNull;

/** The answer to a {@link PackageVersionRangeMatchRequest}: matched, and whether version and range could be read. */
public final class PackageVersionRangeMatchResponse {
  private final PackageVersionRangeMatchRequest myRequest;
  private final boolean myMatched;
  private final boolean myValidVersion;
  private final boolean myValidVersionRange;

  public PackageVersionRangeMatchResponse(@NotNull PackageVersionRangeMatchRequest request,
                                          boolean matched,
                                          boolean validVersion,
                                          boolean validVersionRange) {
    myRequest = request;
    myMatched = matched;
    myValidVersion = validVersion;
    myValidVersionRange = validVersionRange;
  }

  public @NotNull PackageVersionRangeMatchRequest getRequest() {
    return myRequest;
  }

  public boolean isMatched() {
    return myMatched;
  }

  public boolean isValidVersion() {
    return myValidVersion;
  }

  public boolean isValidVersionRange() {
    return myValidVersionRange;
  }

  /** The version or the range could not be read. */
  public boolean hasErrors() {
    // The matched flag plays no part: validVersion=true with validVersionRange=false gives true,
    // and only both true gives false.
    return !myValidVersion || !myValidVersionRange;
  }

  @Override
  public String toString() {
    // Starts with the request's own text, e.g. "react ^18.0.0 18.2.0: matched=true,
    // validVersion=true, validVersionRange=true".
    return myRequest + ": matched=" + myMatched + ", validVersion=" + myValidVersion + ", validVersionRange=" + myValidVersionRange;
  }
}
