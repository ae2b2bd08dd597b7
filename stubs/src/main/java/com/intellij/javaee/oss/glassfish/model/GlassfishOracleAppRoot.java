// Stand-in for the host: the root of glassfish-application.xml.
package com.intellij.javaee.oss.glassfish.model;

public interface GlassfishOracleAppRoot extends GlassfishAppRoot {
}
