// Stand-in for the host: the Ruby plug-in's "a gem, any version" requirement.
package org.jetbrains.plugins.ruby.gem;

import org.jetbrains.annotations.NotNull;

public final class GemDependency {
  private final String myName;

  private GemDependency(@NotNull String name) {
    myName = name;
  }

  public static @NotNull GemDependency create(@NotNull String name) {
    return new GemDependency(name);
  }

  public @NotNull String getName() {
    return myName;
  }

  private String myVersionRequirement;

  /** A gem with a version requirement, e.g. ("sass-rails", "<4.0.0.beta1"). */
  public static @NotNull GemDependency create(@NotNull String name, @NotNull String versionRequirement) {
    GemDependency dependency = new GemDependency(name);
    dependency.myVersionRequirement = versionRequirement;
    return dependency;
  }

  /** A gem, any version. */
  public static @NotNull GemDependency any(@NotNull String name) {
    return new GemDependency(name);
  }

  /** The named gems, any version each. */
  public static @NotNull java.util.List<GemDependency> anyAsList(@NotNull String @NotNull ... names) {
    java.util.List<GemDependency> result = new java.util.ArrayList<>();
    for (String name : names) result.add(any(name));
    return result;
  }
}
