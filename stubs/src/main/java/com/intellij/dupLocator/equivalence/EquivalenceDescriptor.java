// Stand-in for the host: how the duplicate finder compares an element with another.
package com.intellij.dupLocator.equivalence;

public interface EquivalenceDescriptor {
}
