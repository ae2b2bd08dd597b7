// Stand-in for the host: gives the descriptor of an XML tag, or null to leave the tag to others.
package com.intellij.psi.impl.source.xml;

import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlElementDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XmlElementDescriptorProvider {
  @Nullable XmlElementDescriptor getDescriptor(@NotNull XmlTag tag);
}
