// Stand-in for the host: the root of sun-application.xml.
package com.intellij.javaee.oss.glassfish.model;

public interface GlassfishSunAppRoot extends GlassfishAppRoot {
}
