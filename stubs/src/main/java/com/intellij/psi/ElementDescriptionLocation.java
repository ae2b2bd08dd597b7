// Stand-in for the host: where a description of an element is shown (its kind in a usage view, ...).
package com.intellij.psi;

public abstract class ElementDescriptionLocation {
}
