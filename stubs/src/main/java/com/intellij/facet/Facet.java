// Stand-in for the host: a facet (framework settings) of a module.
package com.intellij.facet;

public interface Facet {
  String getName();
}
