// Stand-in for the host: the kinds of selector suffixes (.class, #id).
package com.intellij.psi.css;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public enum CssSelectorSuffixType {
  CLASS, ID;

  public @Nullable Icon getIcon() {
    return null;
  }
}
