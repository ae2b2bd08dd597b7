// Stand-in for the host: what differs between Jetty versions (DOCTYPE ids, class names).
package com.intellij.javaee.oss.jetty.version;

public interface JettyVersionHandler {
  String getConfigDocTypePublicId();

  String getConfigDocTypeSystemId();

  String getWebAppClassName();
}
