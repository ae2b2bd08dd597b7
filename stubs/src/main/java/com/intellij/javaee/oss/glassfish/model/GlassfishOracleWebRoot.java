// Stand-in for the host: the root of glassfish-web.xml.
package com.intellij.javaee.oss.glassfish.model;

public interface GlassfishOracleWebRoot extends GlassfishWebRoot {
}
