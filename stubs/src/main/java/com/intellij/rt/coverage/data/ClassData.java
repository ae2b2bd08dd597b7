// Stand-in for the host: the coverage engine's data of one class (here: one file), its lines by number.
package com.intellij.rt.coverage.data;

public class ClassData {
  private final String myName;
  private Object[] myLines;

  public ClassData(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  public void setLines(LineData[] lines) {
    myLines = lines;
  }

  public Object[] getLines() {
    return myLines;
  }
}
