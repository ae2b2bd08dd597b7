// Stand-in for the host: the coverage engine's data of one line: its number and hit count.
package com.intellij.rt.coverage.data;

public class LineData {
  private final int myLineNumber;
  private int myHits;

  public LineData(int line, String methodSignature) {
    myLineNumber = line;
  }

  public int getLineNumber() {
    return myLineNumber;
  }

  public int getHits() {
    return myHits;
  }

  public void setHits(int hits) {
    myHits = hits;
  }
}
