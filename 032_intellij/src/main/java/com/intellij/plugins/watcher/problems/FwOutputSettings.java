package com.intellij.plugins.watcher.problems;

/**
 * How a watcher's tool output is read for problems; DEFAULT where the task type gives none.
 */
public final class FwOutputSettings {
  public static final FwOutputSettings DEFAULT = new FwOutputSettings();
}
