// Stand-in for the host: a text with the kinds of its fragments marked by offsets.
package com.intellij.database.dataSource.srcStorage;

import com.intellij.database.script.CompositeText;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class PersistentMarkup implements CompositeText {
  private final List<Fragment> myFragments;

  private PersistentMarkup(@NotNull List<Fragment> fragments) {
    myFragments = fragments;
  }

  @Override
  public @NotNull List<Fragment> getFragments() {
    return myFragments;
  }

  /** Collects marked ranges; the text between them stays in the markup as code. */
  public static final class Builder {
    private final List<Object[]> myRanges = new ArrayList<>();

    public void add(@NotNull Kind kind, int startOffset, int endOffset, @Nullable String error) {
      myRanges.add(new Object[]{kind, startOffset, endOffset, error});
    }

    public @NotNull PersistentMarkup build(@NotNull CharSequence text) {
      List<Fragment> fragments = new ArrayList<>();
      int at = 0;
      for (Object[] r : myRanges) {
        int start = (Integer)r[1], end = (Integer)r[2];
        if (start > at) fragments.add(new Fragment(text.subSequence(at, start), Kind.CODE, null));
        fragments.add(new Fragment(text.subSequence(start, end), (Kind)r[0], (String)r[3]));
        at = Math.max(at, end);
      }
      if (at < text.length()) fragments.add(new Fragment(text.subSequence(at, text.length()), Kind.CODE, null));
      return new PersistentMarkup(fragments);
    }
  }
}
