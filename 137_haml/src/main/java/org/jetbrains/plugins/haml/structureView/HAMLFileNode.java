package org.jetbrains.plugins.haml.structureView;

import com.intellij.ide.structureView.StructureViewTreeElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.haml.psi.HAMLFile;

/**
 * The root node of a Haml file's Structure view.
 */
public class HAMLFileNode implements StructureViewTreeElement {
  private final HAMLFile myFile;

  public HAMLFileNode(@NotNull HAMLFile file) {
    myFile = file;
  }

  public HAMLFile getValue() {
    return myFile;
  }
}
