// Stand-in for the host: a node of a simple tree of values.
package com.intellij.util;

import java.util.ArrayList;
import java.util.List;

public class TreeItem<Data> {
  private final Data myData;
  private final List<TreeItem<Data>> myChildren = new ArrayList<>();
  private TreeItem<Data> myParent;

  public TreeItem(Data data) {
    myData = data;
  }

  public Data getData() {
    return myData;
  }

  public List<TreeItem<Data>> getChildren() {
    return myChildren;
  }

  public void addChild(TreeItem<Data> child) {
    myChildren.add(child);
    child.myParent = this;
  }

  /** The node this one was added to as a child; null for a root. */
  public TreeItem<Data> getParent() {
    return myParent;
  }
}
