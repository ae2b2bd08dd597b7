// Stand-in for the host: an element the semantic service keeps for a PSI element.
package com.intellij.semantic;

public interface SemElement {
}
