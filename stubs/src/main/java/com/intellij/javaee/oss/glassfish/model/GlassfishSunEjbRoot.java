// Stand-in for the host: the root of sun-ejb-jar.xml.
package com.intellij.javaee.oss.glassfish.model;

public interface GlassfishSunEjbRoot extends GlassfishEjbRoot {
}
