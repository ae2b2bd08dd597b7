// Stand-in for the host: a named group of command-line parameters.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class ParamsGroup {
  private final String myId;
  private final ParametersList myParamList = new ParametersList();

  public ParamsGroup(@NotNull String groupId) {
    myId = groupId;
  }

  public @NotNull String getId() {
    return myId;
  }

  public void addParameter(@NotNull String parameter) {
    myParamList.add(parameter);
  }

  public void addParameters(@NotNull String @NotNull ... parameters) {
    myParamList.addParameters(parameters);
  }

  public @NotNull List<String> getParameters() {
    return myParamList.getList();
  }

  public @NotNull ParametersList getParametersList() {
    return myParamList;
  }
}
