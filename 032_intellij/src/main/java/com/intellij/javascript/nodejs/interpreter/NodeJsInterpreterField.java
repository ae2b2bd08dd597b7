package com.intellij.javascript.nodejs.interpreter;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A settings field holding a Node.js interpreter reference; it shows the interpreter the reference resolves to. */
public class NodeJsInterpreterField extends JPanel {
  private final Project myProject;
  private final JLabel myLabel = new JLabel();
  private final List<NodeJsInterpreterChangeListener> myListeners = new CopyOnWriteArrayList<>();
  private NodeJsInterpreterRef myInterpreterRef = NodeJsInterpreterRef.createProjectRef();

  public NodeJsInterpreterField(@NotNull Project project) {
    this(project, true);
  }

  public NodeJsInterpreterField(@NotNull Project project, boolean allowRemote) {
    this(project, allowRemote, false);
  }

  /** The choice offered (remote interpreters, downloads) is the host chooser's; this plain field shows the reference only. */
  public NodeJsInterpreterField(@NotNull Project project, boolean allowRemote, boolean showDownload) {
    super(new BorderLayout());
    myProject = project;
    add(myLabel, BorderLayout.CENTER);
  }

  public static @NotNull String getLabelTextForComponent() {
    return "Node interpreter:";
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  /** True for the field of the settings for new projects. */
  public boolean isDefaultProjectInterpreterField() {
    return false;
  }

  /** Makes the field at least as wide as the interpreter it shows. */
  public void setPreferredWidthToFitText() {
    java.awt.Dimension size = getPreferredSize();
    setPreferredSize(new java.awt.Dimension(Math.max(size.width, myLabel.getPreferredSize().width), size.height));
  }

  public @NotNull NodeJsInterpreterRef getInterpreterRef() {
    return myInterpreterRef;
  }

  public void setInterpreterRef(@NotNull NodeJsInterpreterRef interpreterRef) {
    myInterpreterRef = interpreterRef;
    NodeJsInterpreter interpreter = getInterpreter();
    myLabel.setText(interpreter != null ? interpreter.getPresentableName() : interpreterRef.getReferenceName());
    for (NodeJsInterpreterChangeListener listener : myListeners) {
      listener.interpreterChanged(interpreter);
    }
  }

  public @Nullable NodeJsInterpreter getInterpreter() {
    return myInterpreterRef.resolve(myProject);
  }

  public void addChangeListener(@NotNull NodeJsInterpreterChangeListener listener) {
    myListeners.add(listener);
  }
}
