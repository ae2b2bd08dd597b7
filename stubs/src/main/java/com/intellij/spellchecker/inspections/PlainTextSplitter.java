// Stand-in for the host: splits plain text into words for the spellchecker.
package com.intellij.spellchecker.inspections;

public class PlainTextSplitter implements Splitter {
  private static final PlainTextSplitter INSTANCE = new PlainTextSplitter();

  public static PlainTextSplitter getInstance() {
    return INSTANCE;
  }
}
