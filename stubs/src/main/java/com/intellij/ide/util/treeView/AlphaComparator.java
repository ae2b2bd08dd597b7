// Stand-in for the host: orders tree nodes by their text.
package com.intellij.ide.util.treeView;

import java.util.Comparator;

public class AlphaComparator implements Comparator<NodeDescriptor> {
  public static final AlphaComparator INSTANCE = new AlphaComparator();

  @Override
  public int compare(NodeDescriptor d1, NodeDescriptor d2) {
    return String.valueOf(d1).compareToIgnoreCase(String.valueOf(d2));
  }
}
