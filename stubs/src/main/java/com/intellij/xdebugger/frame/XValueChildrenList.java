// Stand-in for the host: the children added to a node of the Variables view.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class XValueChildrenList {
  private final List<XValueGroup> myBottomGroups = new ArrayList<>();

  public static @NotNull XValueChildrenList bottomGroup(@NotNull XValueGroup group) {
    XValueChildrenList list = new XValueChildrenList();
    list.myBottomGroups.add(group);
    return list;
  }
}
