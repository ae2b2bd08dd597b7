// Stand-in for the host: the root of glassfish-ejb-jar.xml.
package com.intellij.javaee.oss.glassfish.model;

public interface GlassfishOracleEjbRoot extends GlassfishEjbRoot {
}
