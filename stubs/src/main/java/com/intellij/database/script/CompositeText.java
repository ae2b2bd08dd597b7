// Stand-in for the host: a generated script as fragments of text, each of a kind and maybe with an error.
package com.intellij.database.script;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface CompositeText {
  enum Kind {
    /** Generated code, which the formatter may lay out again. */
    CODE(true);

    private final boolean myReformattable;

    Kind(boolean reformattable) {
      myReformattable = reformattable;
    }

    public boolean getReformattable() {
      return myReformattable;
    }
  }

  final class Fragment {
    private final CharSequence myText;
    private final Kind myKind;
    private final String myError;

    public Fragment(@NotNull CharSequence text, @NotNull Kind kind, @Nullable String error) {
      myText = text;
      myKind = kind;
      myError = error;
    }

    public @NotNull CharSequence getText() {
      return myText;
    }

    public @NotNull Kind getKind() {
      return myKind;
    }

    public @Nullable String getError() {
      return myError;
    }
  }

  @NotNull List<Fragment> getFragments();

  default @NotNull CharSequence getText() {
    StringBuilder b = new StringBuilder();
    for (Fragment f : getFragments()) b.append(f.getText());
    return b;
  }
}
