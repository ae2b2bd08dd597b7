// Stand-in for the host: the Structure view component of a file.
package com.intellij.ide.structureView;

public interface StructureView {
}
