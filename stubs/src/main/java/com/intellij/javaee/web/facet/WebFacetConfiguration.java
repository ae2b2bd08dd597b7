// Stand-in for the host: the settings of a web facet.
package com.intellij.javaee.web.facet;

public class WebFacetConfiguration {
}
