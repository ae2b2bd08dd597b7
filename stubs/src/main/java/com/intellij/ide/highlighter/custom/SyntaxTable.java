// Stand-in for the host: the keywords and comment markers by which a simple file type is highlighted.
package com.intellij.ide.highlighter.custom;

import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashSet;
import java.util.Set;

public class SyntaxTable {
  private final Set<String> myKeywords1 = new LinkedHashSet<>();
  private String myLineComment = "";
  public boolean lineCommentOnlyAtStart;

  public void addKeyword1(@NotNull String keyword) {
    myKeywords1.add(keyword);
  }

  public void setLineComment(@NotNull String lineComment) {
    myLineComment = lineComment;
  }

  public @NotNull String getLineComment() {
    return myLineComment;
  }
}
