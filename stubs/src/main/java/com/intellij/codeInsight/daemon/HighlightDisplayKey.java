// Stand-in for the host: the key under which an inspection is switched on or off in a profile.
package com.intellij.codeInsight.daemon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HighlightDisplayKey {
  private final String myShortName;

  private HighlightDisplayKey(@NotNull String shortName) {
    myShortName = shortName;
  }

  public HighlightDisplayKey(@NotNull String shortName, @NotNull String displayName) {
    this(shortName);
  }

  /** The key of the inspection with this short name; no inspection is registered here. */
  public static @Nullable HighlightDisplayKey find(@NotNull String shortName) {
    return null;
  }

  /** The id of the key: the inspection's short name. */
  public @NotNull String getID() {
    return myShortName;
  }

  @Override
  public String toString() {
    return myShortName;
  }

  /** The display name of the inspection under this key; none is registered here. */
  public static @Nullable String getDisplayNameByKey(@Nullable HighlightDisplayKey key) {
    return null;
  }
}
