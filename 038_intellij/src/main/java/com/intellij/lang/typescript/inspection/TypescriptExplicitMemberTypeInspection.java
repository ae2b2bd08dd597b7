package com.intellij.lang.typescript.inspection;

import com.intellij.codeInspection.LocalInspectionTool;

/**
 * The inspection of TypeScript members written with or without explicit types; its two options
 * say which are preferred, and the code style reads them.
 */
public class TypescriptExplicitMemberTypeInspection extends LocalInspectionTool {
  public boolean myPreferExplicitLocalVariableTypes;
  public boolean myPreferExplicitReturnTypes;
}
