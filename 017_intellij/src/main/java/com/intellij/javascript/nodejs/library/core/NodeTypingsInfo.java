package com.intellij.javascript.nodejs.library.core;

import com.intellij.javascript.nodejs.util.NodePackage;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable holder for the NodePackage of the installed Node typings that NodeTypingsDownloader
 * produces after a successful install.
 */
public class NodeTypingsInfo {

  private final NodePackage myTypingsPackage;

  public NodeTypingsInfo(@NotNull NodePackage typingsPackage) {
    myTypingsPackage = typingsPackage;
  }

  @NotNull
  public NodePackage getTypingsPackage() {
    return myTypingsPackage;
  }

}
