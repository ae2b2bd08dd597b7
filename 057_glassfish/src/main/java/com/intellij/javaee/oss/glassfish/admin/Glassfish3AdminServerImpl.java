/*
 * Admin server for GlassFish 3.0 that uses the Glassfish3Agent class and never forces explicit
 * deployment names. Names are forced only when a deployment has no artifact.
 */
package com.intellij.javaee.oss.glassfish.admin;

import com.intellij.javaee.oss.agent.AgentProxyFactory;
import com.intellij.javaee.oss.glassfish.server.GlassfishServerModel;

import java.io.File;
import java.util.List;

public class Glassfish3AdminServerImpl extends Glassfish3AdminServerBase {

  public Glassfish3AdminServerImpl(final AgentProxyFactory agentProxyFactory, List<File> libraries, boolean secured, GlassfishServerModel serverModel) throws Exception {
    super(agentProxyFactory, libraries, "com.intellij.javaee.oss.glassfish.agent.Glassfish3Agent", secured, serverModel, false);
  }

}
