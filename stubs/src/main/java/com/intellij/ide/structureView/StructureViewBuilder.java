// Stand-in for the host: builds the Structure view of a file.
package com.intellij.ide.structureView;

public interface StructureViewBuilder {
}
