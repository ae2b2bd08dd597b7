// Stand-in for the host: decides which settings attributes get path-macro substitution.
package com.intellij.openapi.application;

import org.jdom.Attribute;

public abstract class PathMacroFilter {
  public boolean recursePathMacros(Attribute attribute) {
    return false;
  }
}
