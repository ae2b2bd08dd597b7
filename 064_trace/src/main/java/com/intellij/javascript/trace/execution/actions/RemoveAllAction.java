/*
 * Toolbar action that empties the event tree, either completely or only of its expired documents,
 * depending on a constructor flag that also picks the label and icon.
 */
package com.intellij.javascript.trace.execution.actions;

import com.intellij.javascript.trace.TraceBundle;
import com.intellij.javascript.trace.execution.events.EventTree;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import icons.SpyJSIcons;

public class RemoveAllAction extends AnAction {

  private EventTree myEventTree;
  private boolean myOnlyInactive;

  public RemoveAllAction(EventTree eventTree, boolean onlyInactive) {
    super(
      onlyInactive ? TraceBundle.message("console.trace.toolbar.removeAllInactive")
                   : TraceBundle.message("console.trace.toolbar.removeAll"),
      onlyInactive ? TraceBundle.message("console.trace.toolbar.removeAllInactive")
                   : TraceBundle.message("console.trace.toolbar.removeAll"),
      onlyInactive ? SpyJSIcons.Remove_all_inactive : SpyJSIcons.Remove_all
    );
    myEventTree = eventTree;
    myOnlyInactive = onlyInactive;
  }

  @Override
  public void update(AnActionEvent e) {
    super.update(e);
    // Enabled only when something would be removed: expired documents in inactive-only mode, any
    // documents otherwise.
    e.getPresentation().setEnabled(myOnlyInactive ? myEventTree.hasExpiredDocuments() : myEventTree.hasDocuments());
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    // Passes the mode flag through; the second argument is always false from this action.
    myEventTree.clear(myOnlyInactive, false);
  }
}
