// Stand-in for the host: a block of differing lines (end lines exclusive), with the differences inside it.
package com.intellij.openapi.diff.impl.fragments;

import com.intellij.openapi.diff.impl.util.TextDiffTypeEnum;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.Nullable;

import java.util.Iterator;
import java.util.List;

public class LineFragment extends Fragment.Inline {
  private final int myStartingLine1;
  private final int myEndLine1;
  private final int myStartingLine2;
  private final int myEndLine2;
  private final @Nullable List<Fragment> myChildren;

  public LineFragment(int startingLine1, int endLine1, int startingLine2, int endLine2, TextDiffTypeEnum type,
                      TextRange range1, TextRange range2, @Nullable List<Fragment> children) {
    super(type, range1, range2);
    myStartingLine1 = startingLine1;
    myEndLine1 = endLine1;
    myStartingLine2 = startingLine2;
    myEndLine2 = endLine2;
    myChildren = children;
  }

  public int getStartingLine1() {
    return myStartingLine1;
  }

  public int getEndLine1() {
    return myEndLine1;
  }

  public int getStartingLine2() {
    return myStartingLine2;
  }

  public int getEndLine2() {
    return myEndLine2;
  }

  /** The differences inside the block, or null when it has none of its own. */
  public @Nullable Iterator<Fragment> getChildrenIterator() {
    return myChildren == null ? null : myChildren.iterator();
  }
}
