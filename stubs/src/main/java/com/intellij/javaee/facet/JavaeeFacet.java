// Stand-in for the host: a Java EE facet of a module.
package com.intellij.javaee.facet;

public interface JavaeeFacet {
}
