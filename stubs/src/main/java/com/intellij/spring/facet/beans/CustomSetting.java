// Stand-in for the host: a custom setting of a Spring file set.
package com.intellij.spring.facet.beans;

public abstract class CustomSetting {
  public static class STRING extends CustomSetting {
    private String myValue;

    public String getStringValue() {
      return myValue;
    }

    public void setStringValue(String value) {
      myValue = value;
    }
  }
}
