// Stand-in for the host: the coverage suites shown together; for the callers' annotators.
package com.intellij.coverage;

public class CoverageSuitesBundle {
}
