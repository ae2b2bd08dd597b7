// Stand-in for the host: gives the Structure view of a kind of XML file (an xmlStructureViewBuilderProvider extension).
package com.intellij.ide.structureView.xml;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.psi.xml.XmlFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XmlStructureViewBuilderProvider {
  @Nullable StructureViewBuilder createStructureViewBuilder(@NotNull XmlFile file);
}
