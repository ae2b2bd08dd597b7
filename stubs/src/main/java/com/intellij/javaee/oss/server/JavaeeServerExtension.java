// Stand-in for the host: an extension of a Java EE server integration, with its agent-side part.
package com.intellij.javaee.oss.server;

public interface JavaeeServerExtension {
  Object getAgentExtension();
}
