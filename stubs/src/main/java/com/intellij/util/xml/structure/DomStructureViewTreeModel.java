// Stand-in for the host: the Structure view model of a DOM file.
package com.intellij.util.xml.structure;

import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.Function;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomService;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DomStructureViewTreeModel implements StructureViewModel {
  private final XmlFile myFile;

  public DomStructureViewTreeModel(@NotNull XmlFile file, @NotNull Function<DomElement, DomService.StructureViewMode> descriptor,
                                   @Nullable Editor editor) {
    // Drops the descriptor and editor; IntelliJ's model uses the descriptor to pick shown
    // elements.
    myFile = file;
  }

  @Override
  public @NotNull StructureViewTreeElement getRoot() {
    return () -> myFile;
  }
}
