// Stand-in for the host: a Structure view node of a DOM element.
package com.intellij.util.xml.structure;

import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.util.xml.DomElement;
import org.jetbrains.annotations.NotNull;

public class DomStructureTreeElement implements StructureViewTreeElement {
  private final DomElement myElement;

  public DomStructureTreeElement(@NotNull DomElement element) {
    myElement = element;
  }

  public @NotNull DomElement getElement() {
    return myElement;
  }

  @Override
  public Object getValue() {
    return myElement;
  }
}
