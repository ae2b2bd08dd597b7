// Stand-in for the host: the services the Cloud Foundry agent lists.
package com.intellij.javaee.cloudfoundry.agent.service;

public class CFServicesDomain {
}
