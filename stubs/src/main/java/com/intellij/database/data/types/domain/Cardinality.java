// Stand-in for the host: how many values a domain can hold.
package com.intellij.database.data.types.domain;

public interface Cardinality {
  Cardinality UNBOUNDED = new Cardinality() {};

  class ScalableCardinality implements Cardinality {
    private final int myScale;

    public ScalableCardinality(int scale) {
      myScale = scale;
    }

    public int getScale() {
      return myScale;
    }
  }
}
