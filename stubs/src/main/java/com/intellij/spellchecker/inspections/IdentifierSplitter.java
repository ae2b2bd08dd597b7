// Stand-in for the host: splits an identifier (camel case and underscores) into words for the spellchecker.
package com.intellij.spellchecker.inspections;

public class IdentifierSplitter implements Splitter {
  private static final IdentifierSplitter INSTANCE = new IdentifierSplitter();

  public static IdentifierSplitter getInstance() {
    return INSTANCE;
  }
}
