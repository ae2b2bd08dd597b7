// Stand-in for the host: the Spring Web Flow plug-in's dialog that creates a transition (closes unconfirmed here).
package com.intellij.spring.webflow.diagram.editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.spring.webflow.model.xml.Identified;
import com.intellij.spring.webflow.model.xml.TransitionOwner;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class CreateTransitionDialog extends DialogWrapper {
  private final TransitionOwner mySource;
  private final Identified myTarget;

  /**
   * Ignores the sources and targets lists, which the plug-in's dialog offers as choices.
   */
  public CreateTransitionDialog(@NotNull Project project, @NotNull List<TransitionOwner> sources, @NotNull TransitionOwner source,
                                @NotNull List<Identified> targets, @Nullable Identified target) {
    super(project);
    mySource = source;
    myTarget = target;
  }

  public @NotNull TransitionOwner getSelectedSource() {
    return mySource;
  }

  public Identified getSelectedTarget() {
    return myTarget;
  }

  public @Nullable String getOn() {
    return null;
  }
}
