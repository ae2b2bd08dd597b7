// Stand-in for the host: thrown when texts are too big to compare.
package com.intellij.util.diff;

public class FilesTooBigForDiffException extends Exception {
  public FilesTooBigForDiffException() {
    super("Files are too big to compare");
  }
}
