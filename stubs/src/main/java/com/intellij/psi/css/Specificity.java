// Stand-in for the host: a selector's specificity (a = ids, b = classes/attributes/pseudo-classes, c = element names).
package com.intellij.psi.css;

public final class Specificity {
  private final int myA;
  private final int myB;
  private final int myC;

  public Specificity(int a, int b, int c) {
    myA = a;
    myB = b;
    myC = c;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Specificity && ((Specificity)o).myA == myA && ((Specificity)o).myB == myB && ((Specificity)o).myC == myC;
  }

  @Override
  public int hashCode() {
    return (myA * 31 + myB) * 31 + myC;
  }

  @Override
  public String toString() {
    return "(" + myA + "," + myB + "," + myC + ")";
  }
}
