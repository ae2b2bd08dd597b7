// Stand-in for the host: builds the Structure view of a DOM file.
package com.intellij.util.xml.structure;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.Function;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomService;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each model asked for is a new DomStructureViewTreeModel given the file, mode function and
 * editor.
 */
public class DomStructureViewBuilder implements StructureViewBuilder {
  private final XmlFile myFile;
  private final Function<DomElement, DomService.StructureViewMode> myDescriptor;

  public DomStructureViewBuilder(@NotNull XmlFile file, @NotNull Function<DomElement, DomService.StructureViewMode> descriptor) {
    myFile = file;
    myDescriptor = descriptor;
  }

  public @NotNull StructureViewModel createStructureViewModel(@Nullable Editor editor) {
    return new DomStructureViewTreeModel(myFile, myDescriptor, editor);
  }
}
