// Stand-in for the host: the project's coverage data; for the callers' annotators.
package com.intellij.coverage;

public abstract class CoverageDataManager {
  /** Whether only the coverage of chosen tests is shown (sub-coverage); never here. */
  public boolean isSubCoverageActive() {
    return false;
  }
}
