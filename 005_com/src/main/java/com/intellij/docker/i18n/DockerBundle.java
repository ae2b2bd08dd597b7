/*
 * Looks up messages in the messages.DockerBundle resource bundle through one shared instance;
 * getText fills a key's parameters in.
 */
package com.intellij.docker.i18n;

import com.intellij.AbstractBundle;

/**
 * Messages of the Docker support.
 */
public final class DockerBundle extends AbstractBundle {
  private static final DockerBundle INSTANCE = new DockerBundle();

  private DockerBundle() {
    super("messages.DockerBundle");
  }

  public static String getText(String key, Object... params) {
    return INSTANCE.getMessage(key, params);
  }
}
