// Stand-in for the host: a column of a list table: its name and the value of an item in it.
package com.intellij.util.ui;

public abstract class ColumnInfo<Item, Aspect> {
  private final String myName;

  public ColumnInfo(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  public abstract Aspect valueOf(Item item);
}
