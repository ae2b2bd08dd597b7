// Stand-in for the host: how a process started on this machine gets its pseudo-terminal.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

public final class LocalPtyOptions {
  public static final LocalPtyOptions DEFAULT = new LocalPtyOptions(false, false, -1, false);

  private final boolean myConsoleMode;
  private final boolean myUseCygwinLaunch;
  private final int myInitialColumns;
  private final boolean myUseWinConPty;

  private LocalPtyOptions(boolean consoleMode, boolean useCygwinLaunch, int initialColumns, boolean useWinConPty) {
    myConsoleMode = consoleMode;
    myUseCygwinLaunch = useCygwinLaunch;
    myInitialColumns = initialColumns;
    myUseWinConPty = useWinConPty;
  }

  public boolean getConsoleMode() {
    return myConsoleMode;
  }

  public boolean getUseCygwinLaunch() {
    return myUseCygwinLaunch;
  }

  public int getInitialColumns() {
    return myInitialColumns;
  }

  public boolean getUseWinConPty() {
    return myUseWinConPty;
  }

  public @NotNull Builder builder() {
    return new Builder(this);
  }

  /** ConPTY is a Windows console; other systems never use it. */
  public static boolean shouldUseWinConPty() {
    return com.intellij.openapi.util.SystemInfo.isWin10OrNewer;
  }

  public static final class Builder {
    private boolean myConsoleMode;
    private boolean myUseCygwinLaunch;
    private int myInitialColumns;
    private boolean myUseWinConPty;

    private Builder(@NotNull LocalPtyOptions options) {
      myConsoleMode = options.myConsoleMode;
      myUseCygwinLaunch = options.myUseCygwinLaunch;
      myInitialColumns = options.myInitialColumns;
      myUseWinConPty = options.myUseWinConPty;
    }

    public @NotNull Builder consoleMode(boolean consoleMode) {
      myConsoleMode = consoleMode;
      return this;
    }

    public @NotNull Builder useCygwinLaunch(boolean useCygwinLaunch) {
      myUseCygwinLaunch = useCygwinLaunch;
      return this;
    }

    public @NotNull Builder initialColumns(int initialColumns) {
      myInitialColumns = initialColumns;
      return this;
    }

    public @NotNull Builder useWinConPty(boolean useWinConPty) {
      myUseWinConPty = useWinConPty;
      return this;
    }

    public @NotNull LocalPtyOptions build() {
      return new LocalPtyOptions(myConsoleMode, myUseCygwinLaunch, myInitialColumns, myUseWinConPty);
    }
  }
}
