// Stand-in for the host: a settings page with a tree of items on the left and the selected item's form on the right (headless: empty).
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.ui.treeStructure.Tree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import java.util.ArrayList;
import java.util.Comparator;

public abstract class MasterDetailsComponent {
  protected final MyNode myRoot = new MyNode(null);
  protected final Tree myTree = new Tree();
  private final JPanel myToolbar = new JPanel();
  protected final Runnable TREE_UPDATER = () -> { };

  /** A node of the item tree, holding the form of its item. */
  public static class MyNode extends DefaultMutableTreeNode {
    private boolean myDisplayInBold;

    public MyNode(@Nullable NamedConfigurable<?> configurable) {
      super(configurable);
    }

    public NamedConfigurable<?> getConfigurable() {
      return (NamedConfigurable<?>)getUserObject();
    }

    public void setDisplayInBold(boolean displayInBold) {
      myDisplayInBold = displayInBold;
    }

    public String getDisplayName() {
      NamedConfigurable<?> configurable = getConfigurable();
      return configurable == null ? "" : configurable.getDisplayName();
    }
  }

  /** Removes the selected items. */
  public class MyDeleteAction extends DumbAwareAction {
    public MyDeleteAction() {
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
    }
  }

  public Tree getTree() {
    return myTree;
  }

  public JComponent getToolbar() {
    return myToolbar;
  }

  /**
   * Gives an empty panel here, whereas the host builds the item tree beside the selected item's
   * form.
   */
  public JComponent createComponent() {
    return new JPanel();
  }

  /**
   * Always false here, whereas the host reports a change when an item was deleted or any item's
   * form is modified.
   */
  public boolean isModified() {
    return false;
  }

  public void reset() {
  }

  /**
   * Does nothing here, whereas the host applies the form of every item in the tree.
   */
  public void apply() throws ConfigurationException {
  }

  public void disposeUIResources() {
  }

  public void setShowIcons(boolean showIcons) {
  }

  protected @Nullable ArrayList<com.intellij.openapi.actionSystem.AnAction> createActions(boolean fromPopup) {
    return null;
  }

  protected void updateSelection(@Nullable NamedConfigurable configurable) {
  }

  protected void addNode(MyNode nodeToAdd, MyNode parent) {
    parent.add(nodeToAdd);
  }

  protected Comparator<MyNode> getNodeComparator() {
    return Comparator.comparing(MyNode::getDisplayName);
  }

  protected static @Nullable MyNode findNodeByObject(MyNode root, Object editableObject) {
    for (int i = 0; i < root.getChildCount(); i++) {
      MyNode child = (MyNode)root.getChildAt(i);
      if (child.getConfigurable() != null && child.getConfigurable().getEditableObject() == editableObject) return child;
      MyNode found = findNodeByObject(child, editableObject);
      if (found != null) return found;
    }
    return null;
  }

  protected void selectNodeInTree(@Nullable MyNode node, boolean requestFocus) {
  }
}
