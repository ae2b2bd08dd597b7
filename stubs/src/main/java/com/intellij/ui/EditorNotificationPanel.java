// Stand-in for the host: the banner panel above an editor.
package com.intellij.ui;

import com.intellij.openapi.fileEditor.FileEditor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JPanel;

public class EditorNotificationPanel extends JPanel {
  public enum Status { Info, Success, Warning, Error, Promo }

  private final Status myStatus;
  /** The banner's text, shown first; each action link follows as a label. */
  private final javax.swing.JLabel myText = new javax.swing.JLabel();

  public EditorNotificationPanel(@Nullable FileEditor editor, @NotNull Status status) {
    myStatus = status;
    add(myText);
  }

  public EditorNotificationPanel() {
    this(null, Status.Info);
  }

  private final java.util.Map<String, Runnable> myActions = new java.util.LinkedHashMap<>();

  public void setText(@NotNull String text) {
    myText.setText(text);
  }

  /** Adds a link that runs the action when followed (a headless host never follows it). */
  public @NotNull javax.swing.JLabel createActionLabel(@NotNull String text, @NotNull Runnable action) {
    myActions.put(text, action);
    return (javax.swing.JLabel)add(new javax.swing.JLabel(text));
  }

  public @NotNull EditorNotificationPanel text(@NotNull String text) {
    setText(text);
    return this;
  }
}
