// Stand-in for the host: a web facet of a module.
package com.intellij.javaee.web.facet;

import java.util.Collections;

import java.util.Collection;

import com.intellij.javaee.model.xml.web.WebApp;

import com.intellij.openapi.module.Module;

import com.intellij.facet.Facet;
import com.intellij.javaee.facet.JavaeeFacet;
import com.intellij.javaee.web.WebRoot;
import com.intellij.util.descriptors.ConfigFileContainer;

import java.util.List;

public interface WebFacet extends JavaeeFacet, Facet {
  ConfigFileContainer getDescriptorsContainer();

  List<WebRoot> getWebRoots();

  void addWebRootNoFire(String directoryUrl, String relativePath);

  void addWebSourceRoot(String url);

  static Collection<WebFacet> getInstances(Module module) {
    // Always empty here; the host gives the module's web facets.
    return Collections.emptyList();
  }

  default WebApp getRoot() {
    return null;
  }
}
