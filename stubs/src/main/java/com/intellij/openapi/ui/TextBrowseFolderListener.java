// Stand-in for the host: the "..." button listener of a text field that opens a file chooser (no chooser here).
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class TextBrowseFolderListener implements ActionListener {
  public TextBrowseFolderListener(@NotNull FileChooserDescriptor fileChooserDescriptor, @Nullable Project project) {
  }

  @Override
  public void actionPerformed(ActionEvent e) {
  }
}
