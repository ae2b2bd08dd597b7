// Stand-in for the host: the model of the Structure view of a file.
package com.intellij.ide.structureView;

import com.intellij.ide.util.treeView.smartTree.Filter;
import org.jetbrains.annotations.NotNull;

public interface StructureViewModel {
  @NotNull StructureViewTreeElement getRoot();

  default Filter @NotNull [] getFilters() {
    return Filter.EMPTY_ARRAY;
  }

  interface ElementInfoProvider extends StructureViewModel {
    boolean isAlwaysShowsPlus(StructureViewTreeElement element);

    boolean isAlwaysLeaf(StructureViewTreeElement element);
  }
}
