// Stand-in for the host: a method signature given in a tag library ("void f(java.lang.String)").
package com.intellij.psi.impl.source.jsp.el.impl;

public class ELMethodSignature {
  private final String mySignature;

  public ELMethodSignature(String signature) {
    mySignature = signature;
  }

  /** The signature with the method name replaced. */
  public String getSignatureForMethodName(String methodName) {
    int paren = mySignature.indexOf('(');
    if (paren < 0) return mySignature;
    String head = mySignature.substring(0, paren).trim();
    int space = head.lastIndexOf(' ');
    return (space < 0 ? "" : head.substring(0, space + 1)) + methodName + mySignature.substring(paren);
  }
}
