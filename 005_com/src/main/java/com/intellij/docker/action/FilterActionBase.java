/*
 * Base for toggle actions that filter the Docker servers tree by a group runtime class, handing
 * tree work to a FilterActionTreeDelegate built from that class. Toggling forwards the event to
 * the delegate, lets the subclass apply the new state through doSetSelected, then records a usage
 * statistic. update refreshes the delegate and can swap the label between two texts.
 */
package com.intellij.docker.action;

import com.intellij.docker.DockerServerRuntimeInstance;
import com.intellij.docker.stats.DockerUsageKind;
import com.intellij.internal.statistic.UsageTrigger;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ToggleAction;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public abstract class FilterActionBase extends ToggleAction {
  private FilterActionTreeDelegate myTreeDelegate;
  private final String myInitialText;
  private final String mySelectedText;

  public FilterActionBase(String text,
                          String selectedText,
                          String description,
                          Icon icon,
                          Class<? extends DockerServerRuntimeInstance.ApplicationGroupRuntime> groupRuntimeClass) {
    super(text, description, icon);
    mySelectedText = selectedText;
    myInitialText = text;
    myTreeDelegate = new FilterActionTreeDelegate(groupRuntimeClass);
  }

  @Override
  public void setSelected(AnActionEvent e, boolean state) {
    // The delegate sees the event before the subclass changes state, and the usage statistic is
    // recorded last.
    myTreeDelegate.actionPerformed(e);
    doSetSelected(state);
    UsageTrigger.trigger(DockerUsageKind.forActionPerformed(this, e));
  }

  public abstract void doSetSelected(boolean state);

  @Override
  public void update(@NotNull AnActionEvent e) {
    super.update(e);
    myTreeDelegate.update(e);
    // The label swap is skipped when both texts are equal; otherwise the selected client property,
    // read after super.update, picks which text is shown.
    if (!mySelectedText.equals(myInitialText)) {
      Presentation p = e.getPresentation();
      boolean selected = p.getClientProperty(SELECTED_PROPERTY) == Boolean.TRUE;
      p.setText(selected ? mySelectedText : myInitialText);
    }
  }
}
