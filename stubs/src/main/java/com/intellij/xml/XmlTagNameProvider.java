// Stand-in for the host: adds tag name variants to completion.
package com.intellij.xml;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface XmlTagNameProvider {
  void addTagNameVariants(List<LookupElement> elements, @NotNull XmlTag tag, String prefix);
}
