// Stand-in for the host: an editable copy of an OpenShift 3 template parameter.
package com.intellij.javaee.openshift.agent.cloud.os3;

public class OS3TemplateParameterDefinitionImpl implements OS3TemplateParameterDefinition {
  private final String myName;
  private final String myValue;
  private final boolean myRequired;

  public OS3TemplateParameterDefinitionImpl(OS3TemplateParameterDefinition definition) {
    myName = definition.getName();
    myValue = definition.getValue();
    myRequired = definition.isRequired();
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getValue() {
    return myValue;
  }

  @Override
  public boolean isRequired() {
    return myRequired;
  }
}
