// Stand-in for the host: a descriptor file of a facet.
package com.intellij.util.descriptors;

import com.intellij.psi.xml.XmlFile;

public interface ConfigFile {
  XmlFile getXmlFile();
}
