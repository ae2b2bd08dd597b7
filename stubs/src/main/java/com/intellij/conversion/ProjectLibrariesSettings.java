// Stand-in for the host: the saved project libraries of a project being converted.
package com.intellij.conversion;

import org.jdom.Element;

import java.util.Collection;

public interface ProjectLibrariesSettings {
  Collection<Element> getProjectLibraries();
}
