package com.intellij.docker.dockerFile;

import com.intellij.openapi.fileTypes.LanguageFileType;

import org.jetbrains.annotations.NotNull;

/**
 * The file type of Dockerfiles, known by the file name "Dockerfile".
 */
public final class DockerFileType extends LanguageFileType {
  public static final DockerFileType INSTANCE = new DockerFileType();

  private DockerFileType() {
    super(DockerLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public String getName() {
    return "Dockerfile";
  }
}
