package com.intellij.lang.javascript.buildTools;

import com.intellij.ui.treeStructure.Tree;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the links of a tree's cells work: a node whose user object is a {@link TreeCellHyperlink} reacts to a click inside
 * the link's bounds and shows its tool tip while the mouse is over it.
 */
public final class TreeCellHyperlinkSupport {
  private final Tree myTree;
  private boolean myMouseInsideHyperlink;

  private TreeCellHyperlinkSupport(@NotNull Tree tree) {
    myTree = tree;
  }

  @NotNull
  public static TreeCellHyperlinkSupport installOn(@NotNull Tree tree) {
    TreeCellHyperlinkSupport support = new TreeCellHyperlinkSupport(tree);
    MouseAdapter listener = new MouseAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        TreeCellHyperlink hyperlink = support.findHyperlinkAt(e);
        boolean inside = hyperlink != null;
        if (inside != support.myMouseInsideHyperlink) {
          support.myMouseInsideHyperlink = inside;
          tree.setToolTipText(inside ? hyperlink.getToolTipText() : null);
          tree.repaint();
        }
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        TreeCellHyperlink hyperlink = support.findHyperlinkAt(e);
        if (hyperlink != null && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
          hyperlink.getClickHandler().run();
          e.consume();
        }
      }
    };
    tree.addMouseListener(listener);
    tree.addMouseMotionListener(listener);
    return support;
  }

  public boolean isMouseInsideHyperlink() {
    return myMouseInsideHyperlink;
  }

  /** The link under the mouse: the link bounds are relative to the cell of the row under the mouse. */
  @Nullable
  private TreeCellHyperlink findHyperlinkAt(@NotNull MouseEvent e) {
    TreePath path = myTree.getPathForLocation(e.getX(), e.getY());
    Object node = path != null ? path.getLastPathComponent() : null;
    if (!(node instanceof DefaultMutableTreeNode) || !(((DefaultMutableTreeNode)node).getUserObject() instanceof TreeCellHyperlink)) {
      return null;
    }
    TreeCellHyperlink hyperlink = (TreeCellHyperlink)((DefaultMutableTreeNode)node).getUserObject();
    Rectangle linkBounds = hyperlink.getHyperlinkBounds();
    Rectangle cellBounds = myTree.getPathBounds(path);
    if (linkBounds == null || cellBounds == null) {
      return null;
    }
    return linkBounds.contains(e.getX() - cellBounds.x, e.getY() - cellBounds.y) ? hyperlink : null;
  }
}
