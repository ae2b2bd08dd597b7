/*
 * Tests the "Edit Path Mappings" button that the registered custom-action provider adds beside a
 * tree of Ruby SDKs. The button is updated against an empty tree and then against a tree whose
 * selected node does not hold a remote SDK. The test expects it to be hidden for that selection
 * and to switch away from the plain map icon.
 */
package org.jetbrains.plugins.ruby.remote;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.treeStructure.Tree;
import org.junit.jupiter.api.Test;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The "Edit Path Mappings" button the descriptor adds to the Ruby SDK list. */
class RubyEditPathMappingsActionProviderTest {
  @Test
  void selectingNoRemoteSdkHidesTheButtonAndMarksItEmpty() {
    // The first provider registered for the rubySdkCustomActionProvider extension point is
    // expected to be this one.
    RubySdkCustomActionProvider provider = ExtensionPointName.<RubySdkCustomActionProvider>create(
      "org.jetbrains.plugins.ruby.rubySdkCustomActionProvider").getExtensionList().get(0);
    assertInstanceOf(RubyEditPathMappingsActionProvider.class, provider);

    Tree tree = new Tree();
    // The runnable passed here does nothing, since the test never triggers the action.
    AnActionButton button = provider.createAction(ProjectManager.getInstance().getDefaultProject(), tree, () -> { });
    AnActionEvent event = new AnActionEvent(Map.of());
    button.updateButton(event);
    // With nothing selected, the update shows the plain map icon.
    assertSame(AllIcons.Vcs.MapBase, event.getPresentation().getIcon());

    // The selected node holds a String, not a remote SDK, so the button is expected to be hidden.
    tree.setSelectionPath(new TreePath(new DefaultMutableTreeNode("local ruby")));
    assertFalse(button.isVisible());
    button.updateButton(event);
    // no mappings: the warning icon
    assertNotSame(AllIcons.Vcs.MapBase, event.getPresentation().getIcon());
  }
}
