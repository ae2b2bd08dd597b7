// Stand-in for the host: a parameter of an OpenShift 3 template.
package com.intellij.javaee.openshift.agent.cloud.os3;

public interface OS3TemplateParameterDefinition {
  String getName();

  String getValue();

  boolean isRequired();
}
