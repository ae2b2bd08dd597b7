package com.intellij.javascript.nodejs.library.yarn;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One dependency a Yarn PnP file lists: its package name and the location it can be required from (a folder, possibly
 * inside a zip archive of the Yarn cache), also with "__virtual__" segments resolved when Yarn gives that form.
 * Compared by value, so two loads of an unchanged PnP file give equal dependency trees.
 */
final class YarnPnpDependency {
  private final String myName;
  private final String myRequireableLocation;
  private final String myRequireableLocationWithVirtualResolved;

  YarnPnpDependency(@NotNull String name,
                    @NotNull String requireableLocation,
                    @Nullable String requireableLocationWithVirtualResolved) {
    myName = name;
    myRequireableLocation = requireableLocation;
    myRequireableLocationWithVirtualResolved = requireableLocationWithVirtualResolved;
  }

  @NotNull
  String getName() {
    return myName;
  }

  @NotNull
  String getRequireableLocation() {
    return myRequireableLocation;
  }

  @Nullable
  String getRequireableLocationWithVirtualResolved() {
    return myRequireableLocationWithVirtualResolved;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    YarnPnpDependency that = (YarnPnpDependency)o;
    return myName.equals(that.myName) &&
           myRequireableLocation.equals(that.myRequireableLocation) &&
           Objects.equals(myRequireableLocationWithVirtualResolved, that.myRequireableLocationWithVirtualResolved);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myName, myRequireableLocation, myRequireableLocationWithVirtualResolved);
  }

  @Override
  public String toString() {
    return myName + " -> " + myRequireableLocation;
  }
}
