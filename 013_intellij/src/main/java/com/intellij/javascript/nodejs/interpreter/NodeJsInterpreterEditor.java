package com.intellij.javascript.nodejs.interpreter;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/** The settings panel of one kind of interpreter: loads an interpreter into it and builds one from it. */
public interface NodeJsInterpreterEditor<T extends NodeJsInterpreter> {
  void resetEditor(@NotNull T interpreter);

  @NotNull
  T applyEditor();

  @NotNull
  JComponent getEditorComponent();
}
