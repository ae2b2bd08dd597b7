// Stand-in for the host: splits a string at delimiter characters.
package com.intellij.util.text;

import org.jetbrains.annotations.NotNull;

import java.util.Enumeration;
import java.util.Iterator;

public class StringTokenizer implements Iterator<String>, Enumeration<String> {
  private final java.util.StringTokenizer myTokenizer;

  public StringTokenizer(@NotNull String string, @NotNull String delimiters) {
    myTokenizer = new java.util.StringTokenizer(string, delimiters);
  }

  @Override
  public boolean hasNext() {
    return myTokenizer.hasMoreTokens();
  }

  @Override
  public String next() {
    return myTokenizer.nextToken();
  }

  @Override
  public boolean hasMoreElements() {
    return hasNext();
  }

  @Override
  public String nextElement() {
    return next();
  }
}
