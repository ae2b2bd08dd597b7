// Stand-in for the host: a text storage of database models that keeps no texts.
package com.intellij.database.model;

public final class BlackHoleTextStorage {
  public static final BlackHoleTextStorage INSTANCE = new BlackHoleTextStorage();

  private BlackHoleTextStorage() {
  }
}
