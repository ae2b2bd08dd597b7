// Stand-in for the host: the services bound to applications, as the Cloud Foundry agent lists them.
package com.intellij.javaee.cloudfoundry.agent.service;

public class CFAppServicesDomain {
}
