/*
 * Admin server for GlassFish 3.1 that reuses the GlassFish 3 base logic but loads the
 * Glassfish31Agent class. The caller chooses whether deployments always get an explicit name.
 */
package com.intellij.javaee.oss.glassfish.admin;

import com.intellij.javaee.oss.agent.AgentProxyFactory;
import com.intellij.javaee.oss.glassfish.server.GlassfishServerModel;

import java.io.File;
import java.util.List;

public class Glassfish31AdminServerImpl extends Glassfish3AdminServerBase {

  public Glassfish31AdminServerImpl(final AgentProxyFactory agentProxyFactory, List<File> libraries, boolean secured, GlassfishServerModel serverModel,
                                    boolean specifyName) throws Exception {
    super(agentProxyFactory, libraries, "com.intellij.javaee.oss.glassfish.agent.Glassfish31Agent", secured, serverModel, specifyName);
  }

}
