// Stand-in for the host: a reference that may stand for a namespace prefix.
package com.intellij.psi.impl.source.xml;

public interface PossiblePrefixReference {
  boolean isPrefixReference();
}
