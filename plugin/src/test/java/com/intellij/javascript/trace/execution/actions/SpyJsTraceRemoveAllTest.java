/*
 * Checks the two modes of the trace tree's remove-all action on a tree of two documents whose
 * first one has expired. The action is built with the tree and a flag; with true it removes only
 * expired documents and with false it removes all of them. update sets whether the action is
 * enabled on the event's presentation, so each test calls it before or after actionPerformed to
 * see the state follow the tree.
 */
package com.intellij.javascript.trace.execution.actions;

import com.intellij.javascript.trace.execution.events.EventTree;
import com.intellij.openapi.actionSystem.AnActionEvent;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpyJsTraceRemoveAllTest {
  /**
   * index.html gets a load event and app.js a click, then index.html expires, leaving one live and
   * one expired document.
   */
  private static EventTree treeWithExpiredPage() {
    EventTree tree = new EventTree();
    tree.addEvent("index.html", "load");
    tree.addEvent("app.js", "click");
    tree.expireDocument("index.html");
    return tree;
  }

  @Test
  void removeAllInactiveDropsOnlyExpiredDocuments() {
    EventTree tree = treeWithExpiredPage();
    // true makes the action remove only expired documents.
    RemoveAllAction action = new RemoveAllAction(tree, true);
    AnActionEvent event = new AnActionEvent(new HashMap<>());
    action.update(event);
    assertTrue(event.getPresentation().isEnabled());

    action.actionPerformed(event);
    assertEquals(List.of("app.js"), tree.getDocumentNames());
    action.update(event);
    // With index.html gone and app.js still live, there is nothing this mode could remove, so it
    // turns itself off.
    assertFalse(event.getPresentation().isEnabled(), "nothing expired is left to remove");
  }

  @Test
  void removeAllDropsEveryDocumentAndIsDisabledOnAnEmptyTree() {
    EventTree tree = treeWithExpiredPage();
    // Selecting app.js first shows that removing everything does not spare the selected document.
    tree.selectDocument("app.js");
    RemoveAllAction action = new RemoveAllAction(tree, false);
    AnActionEvent event = new AnActionEvent(new HashMap<>());
    action.actionPerformed(event);
    assertFalse(tree.hasDocuments(), "the selected document is removed too");
    action.update(event);
    assertFalse(event.getPresentation().isEnabled());
  }
}
