/*
 * Resolves JSR-45 debug messages by key through one shared AbstractBundle instance backed by
 * messages.Jsr45DebugBundle.
 */
package com.intellij.j2ee.web.jsr45;

import com.intellij.AbstractBundle;

/**
 * Messages of the JSR-45 debug support.
 */
public final class Jsr45DebugBundle extends AbstractBundle {
  private static final Jsr45DebugBundle INSTANCE = new Jsr45DebugBundle();

  private Jsr45DebugBundle() {
    super("messages.Jsr45DebugBundle");
  }

  public static String message(String key, Object... params) {
    return INSTANCE.getMessage(key, params);
  }
}
