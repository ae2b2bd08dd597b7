// Stand-in for the host: the root of sun-web.xml.
package com.intellij.javaee.oss.glassfish.model;

public interface GlassfishSunWebRoot extends GlassfishWebRoot {
}
