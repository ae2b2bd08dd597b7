// Stand-in for the host: the bean-discovery-mode of beans.xml.
package com.intellij.cdi.model.xml;

public enum BeanDiscoveryMode {ALL, ANNOTATED, NONE}
