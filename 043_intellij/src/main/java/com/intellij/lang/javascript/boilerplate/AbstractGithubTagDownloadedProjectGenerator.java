package com.intellij.lang.javascript.boilerplate;

import com.intellij.platform.templates.github.GithubTagInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A new-project template made from a release of a GitHub repository: the subclass names the repository
 * and the archive of a tag.
 */
public abstract class AbstractGithubTagDownloadedProjectGenerator {
  protected abstract @NotNull String getDisplayName();

  protected abstract @NotNull String getGithubUserName();

  protected abstract @NotNull String getGithubRepositoryName();

  public abstract @NotNull String getDescription();

  /** The width of the description panel, or null for the default. */
  public @Nullable Integer getPreferredDescriptionWidth() {
    return null;
  }

  /** The archive to download for the tag, or null for the repository's own archive of it. */
  public abstract @Nullable String getPrimaryZipArchiveUrlForDownload(@NotNull GithubTagInfo tag);
}
