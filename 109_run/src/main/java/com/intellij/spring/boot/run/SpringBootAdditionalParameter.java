package com.intellij.spring.boot.run;

/**
 * One override parameter of a run configuration: a name and a value, switched on or off.
 */
public class SpringBootAdditionalParameter {
  private boolean myEnabled;
  private String myName;
  private String myValue;

  public SpringBootAdditionalParameter() {
  }

  public SpringBootAdditionalParameter(boolean enabled, String name, String value) {
    myEnabled = enabled;
    myName = name;
    myValue = value;
  }

  public boolean isEnabled() {
    return myEnabled;
  }

  public String getName() {
    return myName;
  }

  public String getValue() {
    return myValue;
  }
}
