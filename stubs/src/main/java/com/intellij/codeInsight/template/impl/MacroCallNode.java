// Stand-in for the host: a live-template variable filled by a macro.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.Macro;

public class MacroCallNode extends Expression {
  private final Macro myMacro;

  public MacroCallNode(Macro macro) {
    myMacro = macro;
  }
}
