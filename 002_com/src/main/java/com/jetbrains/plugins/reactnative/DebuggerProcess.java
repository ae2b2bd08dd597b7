package com.jetbrains.plugins.reactnative;

import org.jetbrains.annotations.NotNull;

import java.util.function.Supplier;

/**
 * Where the React Native app's JavaScript runs while it is debugged: in the Node.js debugger
 * proxy or in a Chrome browser. The label names its radio button in the run configuration editor.
 */
public enum DebuggerProcess implements Supplier<String> {
  NODE("Node.js"),
  CHROME("Chrome");

  private final String myLabel;

  DebuggerProcess(@NotNull String label) {
    myLabel = label;
  }

  @Override
  public @NotNull String get() {
    return myLabel;
  }
}
