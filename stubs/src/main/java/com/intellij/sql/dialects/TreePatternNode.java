// Stand-in for the host: a node of the SQL engine's name-resolution scope pattern.
package com.intellij.sql.dialects;

public class TreePatternNode {
  /** A group of child nodes of one kind. */
  public static class Group {
  }
}
