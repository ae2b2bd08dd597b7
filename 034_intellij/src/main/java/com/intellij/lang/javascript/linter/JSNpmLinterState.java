/*
 * Settings of a linter run through a Node.js package: the interpreter and package references, plus
 * methods that return state of the self type T holding a different package or interpreter.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.util.NodePackageRef;

import org.jetbrains.annotations.NotNull;

public interface JSNpmLinterState<T extends JSNpmLinterState> extends JSLinterState {

  @NotNull
  NodeJsInterpreterRef getInterpreterRef();

  @NotNull
  NodePackageRef getNodePackageRef();

  T withLinterPackage(@NotNull NodePackageRef nodePackageRef);

  T withInterpreterRef(NodeJsInterpreterRef interpreterRef);
}
