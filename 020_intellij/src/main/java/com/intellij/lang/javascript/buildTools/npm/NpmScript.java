/*
 * Fields are set once by the constructor and never change; getUserObject recovers a script from a
 * Swing tree node that carries one.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.util.ObjectUtils;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One entry of the "scripts" object of a package.json: its name and the command it runs.
 */
public class NpmScript {
  /**
   * The structure this script belongs to, so a script taken from a tree node can lead back to it.
   */
  private final NpmScriptsStructure myStructure;
  private final String myName;
  private final String myCommand;

  public NpmScript(@NotNull NpmScriptsStructure structure, @NotNull String name, @NotNull String command) {
    myStructure = structure;
    myName = name;
    myCommand = command;
  }

  @NotNull
  public NpmScriptsStructure getStructure() {
    return myStructure;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getCommand() {
    return myCommand;
  }

  @Nullable
  public static NpmScript getUserObject(@Nullable DefaultMutableTreeNode node) {
    // Null for a null node, and also when the node's user object is not an NpmScript, since
    // tryCast yields null instead of throwing.
    return node == null ? null : ObjectUtils.tryCast(node.getUserObject(), NpmScript.class);
  }
}
