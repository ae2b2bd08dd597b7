// Stand-in for the host: identifies a kind of facet.
package com.intellij.facet;

public class FacetTypeId<F> {
  private final String myId;

  public FacetTypeId(String id) {
    myId = id;
  }

  @Override
  public String toString() {
    return myId;
  }

  public String getStringId() {
    return myId;
  }
}
