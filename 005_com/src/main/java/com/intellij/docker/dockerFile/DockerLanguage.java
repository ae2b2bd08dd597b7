/*
 * The Dockerfile language with the ID "Dockerfile"; its one shared INSTANCE is used everywhere
 * else.
 */
package com.intellij.docker.dockerFile;

import com.intellij.lang.Language;

/**
 * The Dockerfile language.
 */
public final class DockerLanguage extends Language {
  public static final DockerLanguage INSTANCE = new DockerLanguage();

  private DockerLanguage() {
    super("Dockerfile");
  }
}
