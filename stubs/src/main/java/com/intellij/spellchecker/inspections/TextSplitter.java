// Stand-in for the host: splits text with punctuation into words for the spellchecker.
package com.intellij.spellchecker.inspections;

public class TextSplitter implements Splitter {
  private static final TextSplitter INSTANCE = new TextSplitter();

  public static TextSplitter getInstance() {
    return INSTANCE;
  }
}
