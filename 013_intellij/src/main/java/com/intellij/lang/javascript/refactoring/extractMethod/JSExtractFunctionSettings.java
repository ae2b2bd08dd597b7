package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** What the user chose for an extracted function: its name, scope, form and parameters. */
public interface JSExtractFunctionSettings {
  String getMethodName();

  JSAttributeList.AccessType getAccessType();

  /** Null when the parameters were not edited: they are then the scope's used variables as they are. */
  @Nullable ParametersInfo getParametersInfo();

  boolean makeStatic();

  boolean makeFunctionExpression();

  JSExtractFunctionHandler.IntroductionScope getIntroductionScope();

  /** The variables that become parameters, in first-use order, and the options chosen for each. */
  class ParametersInfo {
    public final Set<JSVariable> variables = new LinkedHashSet<>();
    public final Map<JSVariable, ParameterInfo> variableOptions = new HashMap<>();
  }

  /** One parameter as edited: its new name, type text, position and whether it is kept. */
  class ParameterInfo {
    public String name;
    public String type;
    public int index;
    public boolean used;
  }
}
