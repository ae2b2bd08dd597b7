// Stand-in for the host: the settings of an OpenShift 3 project to create.
package com.intellij.javaee.openshift.agent.cloud.os3;

public class OS3ProjectRequestConfigImpl {
}
