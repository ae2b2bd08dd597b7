// Stand-in for the host: the key of a kind of data in an imported project model.
package com.intellij.openapi.externalSystem.model;

public class Key<T> {
  private final String myDataType;

  public Key(String dataType, int processingWeight) {
    myDataType = dataType;
  }

  public static <T> Key<T> create(Class<T> dataClass, int processingWeight) {
    return new Key<>(dataClass.getName(), processingWeight);
  }

  @Override
  public String toString() {
    return myDataType;
  }
}
