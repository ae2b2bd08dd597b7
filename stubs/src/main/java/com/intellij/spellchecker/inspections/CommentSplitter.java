// Stand-in for the host: splits a comment into words for the spellchecker.
package com.intellij.spellchecker.inspections;

public class CommentSplitter implements Splitter {
  private static final CommentSplitter INSTANCE = new CommentSplitter();

  public static CommentSplitter getInstance() {
    return INSTANCE;
  }
}
