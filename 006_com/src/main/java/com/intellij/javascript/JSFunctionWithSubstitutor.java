package com.intellij.javascript;

import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;

/**
 * A function (or signature) together with the substitutor of the generic parameters it is seen through.
 */
public class JSFunctionWithSubstitutor {
  public final JSFunctionItem myFunctionItem;
  public final JSTypeSubstitutor myTypeSubstitutor;

  public JSFunctionWithSubstitutor(JSFunctionItem functionItem, JSTypeSubstitutor typeSubstitutor) {
    myFunctionItem = functionItem;
    myTypeSubstitutor = typeSubstitutor;
  }
}
