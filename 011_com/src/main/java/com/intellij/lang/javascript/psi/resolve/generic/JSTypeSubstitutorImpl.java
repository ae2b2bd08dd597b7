package com.intellij.lang.javascript.psi.resolve.generic;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

/**
 * A changeable substitutor of generic parameters, filled empty or from a map of parameter names to types.
 */
public class JSTypeSubstitutorImpl extends JSTypeSubstitutor {
  public JSTypeSubstitutorImpl() {
  }

  public JSTypeSubstitutorImpl(@NotNull Map<String, ? extends JSType> map) {
    for (Map.Entry<String, ? extends JSType> entry : map.entrySet()) {
      put(entry.getKey(), entry.getValue());
    }
  }
}
