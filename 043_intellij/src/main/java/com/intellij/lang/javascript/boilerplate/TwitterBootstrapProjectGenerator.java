/*
 * Configures a project generator that downloads a front-end framework's release from its GitHub
 * repository, identified by the user name and repository name given here. The inherited generator
 * uses these values together with the display name, description and preferred description width.
 * It calls getPrimaryZipArchiveUrlForDownload with a chosen tag to get the archive to fetch.
 */
package com.intellij.lang.javascript.boilerplate;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.platform.templates.github.GithubTagInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TwitterBootstrapProjectGenerator extends AbstractGithubTagDownloadedProjectGenerator {
  @Override
  protected @NotNull String getDisplayName() {
    return "Twitter Bootstrap";
  }

  @Override
  @NotNull
  protected String getGithubUserName() {
    return "twbs";
  }

  @Override
  @NotNull
  protected String getGithubRepositoryName() {
    return "bootstrap";
  }

  @Override
  public @NotNull String getDescription() {
    return "<html>Sleek, intuitive, and powerful front-end framework for faster and easier web development <a href='http://twbs.github.io/bootstrap'>http://twbs.github.io/bootstrap</a></html>";
  }

  @Nullable
  @Override
  public Integer getPreferredDescriptionWidth() {
    return 390;
  }

  @Override
  public @Nullable String getPrimaryZipArchiveUrlForDownload(final @NotNull GithubTagInfo tag) {
    // Only a leading "v" is trimmed, and a tag name without it passes unchanged. The bare version
    // then appears twice: once after a re-added "v" in the release path, and once in the archive
    // file name.
    String version = StringUtil.trimStart(tag.getName(), "v");
    return "https://github.com/twbs/bootstrap/releases/download/v" + version + "/bootstrap-" + version + "-dist.zip";
  }
}
