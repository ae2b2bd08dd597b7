package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.util.Function;

/**
 * Gives each parameter of a proposed signature its type: by default the type it is declared with; a change-signature
 * fix overrides {@link #fun} to give one parameter the type of the value that did not fit.
 */
public class DefaultTypeProvider implements Function<JSParameter, String> {
  @Override
  public String fun(JSParameter parameter) {
    return parameter.getTypeString();
  }
}
