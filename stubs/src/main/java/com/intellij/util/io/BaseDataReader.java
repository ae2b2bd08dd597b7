// Stand-in for the host: a reader of a process stream.
package com.intellij.util.io;

public abstract class BaseDataReader {
  /** How the reader waits for data. */
  public static class SleepingPolicy {
    public static final SleepingPolicy SIMPLE = new SleepingPolicy();
    public static final SleepingPolicy BLOCKING = new SleepingPolicy();
  }
}
