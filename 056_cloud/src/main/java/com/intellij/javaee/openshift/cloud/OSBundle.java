/*
 * Resolves OpenShift support messages by key, formatting any params, through one shared
 * AbstractBundle instance backed by messages.OSBundle.
 */
package com.intellij.javaee.openshift.cloud;

import com.intellij.AbstractBundle;

/**
 * Messages of the OpenShift support.
 */
public final class OSBundle extends AbstractBundle {
  private static final OSBundle INSTANCE = new OSBundle();

  private OSBundle() {
    super("messages.OSBundle");
  }

  public static String getText(String key, Object... params) {
    return INSTANCE.getMessage(key, params);
  }
}
