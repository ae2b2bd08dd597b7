// Stand-in for the host: what the XML namespace index keeps of a schema.
package com.intellij.xml.index;

import org.jetbrains.annotations.Nullable;

public class XsdNamespaceBuilder {
  private final String myNamespace;

  public XsdNamespaceBuilder(@Nullable String namespace) {
    myNamespace = namespace;
  }

  public @Nullable String getNamespace() {
    return myNamespace;
  }
}
