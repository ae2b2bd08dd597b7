// Stand-in for the host: a reader of a process's output.
package com.intellij.util.io;

import org.jetbrains.annotations.NotNull;

public abstract class BaseOutputReader extends BaseDataReader {
  /** How the output is read and split. */
  public static class Options {
    public static final Options BLOCKING = new Options() {
      @Override
      public BaseDataReader.SleepingPolicy policy() {
        return BaseDataReader.SleepingPolicy.BLOCKING;
      }
    };

    /** A terminal's output comes as the terminal draws it: not split into lines. */
    public static @NotNull Options forTerminalPtyProcess() {
      return new Options() {
        @Override
        public BaseDataReader.SleepingPolicy policy() {
          return BaseDataReader.SleepingPolicy.BLOCKING;
        }

        @Override
        public boolean splitToLines() {
          return false;
        }
      };
    }

    public static @NotNull Options forMostlySilentProcess() {
      return new Options();
    }

    public BaseDataReader.SleepingPolicy policy() {
      return BaseDataReader.SleepingPolicy.SIMPLE;
    }

    public boolean splitToLines() {
      return true;
    }

    public boolean withSeparators() {
      return true;
    }

    public boolean sendIncompleteLines() {
      return true;
    }
  }
}
