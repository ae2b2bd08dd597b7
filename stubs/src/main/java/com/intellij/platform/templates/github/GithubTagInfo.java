// Stand-in for the host: a tag of a GitHub repository that a project template downloads.
package com.intellij.platform.templates.github;

import org.jetbrains.annotations.NotNull;

public class GithubTagInfo {
  private final String myName;

  public GithubTagInfo(@NotNull String name) {
    myName = name;
  }

  public @NotNull String getName() {
    return myName;
  }
}
