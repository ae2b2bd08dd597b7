// Stand-in for the host: an element of the annotation model engine (a model over annotated Java code).
package com.intellij.jam;

public interface JamElement {
}
