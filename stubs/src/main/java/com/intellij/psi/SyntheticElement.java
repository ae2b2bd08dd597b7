// Stand-in for the host: marks a PSI element that no source text stands behind.
package com.intellij.psi;

public interface SyntheticElement {
}
