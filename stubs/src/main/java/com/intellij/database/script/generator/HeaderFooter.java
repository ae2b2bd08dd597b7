// Stand-in for the host: the text written before and after the body of a CREATE statement.
package com.intellij.database.script.generator;

import org.jetbrains.annotations.NotNull;

public final class HeaderFooter {
  private final String myHeader;
  private final String myFooter;

  public HeaderFooter(@NotNull String header, @NotNull String footer) {
    myHeader = header;
    myFooter = footer;
  }

  public @NotNull String getHeader() {
    return myHeader;
  }

  public @NotNull String getFooter() {
    return myFooter;
  }

  public @NotNull String component1() {
    return myHeader;
  }

  public @NotNull String component2() {
    return myFooter;
  }
}
