// Stand-in for the host: the parameters of a command line, with named groups after the plain parameters.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParametersList {
  private final List<String> myParameters = new ArrayList<>();
  private final List<ParamsGroup> myGroups = new ArrayList<>();

  /** Splits a parameter string as a shell would, honouring quotes. */
  public static @NotNull String @NotNull [] parse(@NotNull String string) {
    return com.intellij.util.execution.ParametersListUtil.parse(string).toArray(new String[0]);
  }

  public void add(@NotNull String parameter) {
    myParameters.add(parameter);
  }

  public void addAll(@NotNull List<String> parameters) {
    myParameters.addAll(parameters);
  }

  public void addParameters(@NotNull String @NotNull ... parameters) {
    myParameters.addAll(Arrays.asList(parameters));
  }

  /** The plain parameters, without the groups. */
  public @NotNull List<String> getParameters() {
    return new ArrayList<>(myParameters);
  }

  /** Every parameter: the plain ones, then each group's in order. */
  public @NotNull List<String> getList() {
    List<String> result = new ArrayList<>(myParameters);
    for (ParamsGroup group : myGroups) result.addAll(group.getParametersList().getList());
    return result;
  }

  public @NotNull String getParametersString() {
    return String.join(" ", getList());
  }

  public int getParamsGroupsCount() {
    return myGroups.size();
  }

  public @NotNull ParamsGroup getParamsGroupAt(int index) {
    return myGroups.get(index);
  }

  public @NotNull List<ParamsGroup> getParamsGroups() {
    return new ArrayList<>(myGroups);
  }

  public @NotNull ParamsGroup addParamsGroup(@NotNull String groupId) {
    ParamsGroup group = new ParamsGroup(groupId);
    myGroups.add(group);
    return group;
  }

  public void addParamsGroup(@NotNull ParamsGroup group) {
    myGroups.add(group);
  }

  public @NotNull ParamsGroup addParamsGroupAt(int index, @NotNull String groupId) {
    ParamsGroup group = new ParamsGroup(groupId);
    myGroups.add(index, group);
    return group;
  }

  public void addParamsGroupAt(int index, @NotNull ParamsGroup group) {
    myGroups.add(index, group);
  }

  public @NotNull ParamsGroup removeParamsGroup(int index) {
    return myGroups.remove(index);
  }

  public void prepend(@NotNull String parameter) {
    myParameters.add(0, parameter);
  }

  /** Puts the parameters before the ones already there, in their order. */
  public void prependAll(@NotNull String @NotNull ... parameters) {
    myParameters.addAll(0, Arrays.asList(parameters));
  }
}
