package com.intellij.javascript.testFramework.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The name of a test or suite as far as the source fixes it: a sequence of literal pieces and pieces known only at run
 * time (e.g. `adds ${a}` is the literal "adds " followed by an unknown piece, shown by its source text).
 */
public final class JSTestNamePattern {
  private final List<Range> myRanges;

  private JSTestNamePattern(@NotNull List<Range> ranges) {
    myRanges = Collections.unmodifiableList(ranges);
  }

  @NotNull
  public List<Range> getRanges() {
    return myRanges;
  }

  @NotNull
  public static JSTestNamePattern pattern(@NotNull Range range) {
    return normalizeAndCreate(Collections.singletonList(range));
  }

  @NotNull
  public static JSTestNamePattern literalPattern(@NotNull String literal) {
    return pattern(new Literal(literal));
  }

  /** A piece known only at run time, written as the given source text. */
  @NotNull
  public static Range anyRange(@NotNull String text) {
    return new AnyRange(text);
  }

  /** The pattern of the pieces, with neighbouring literals joined and empty literals dropped. */
  @NotNull
  public static JSTestNamePattern normalizeAndCreate(@NotNull List<? extends Range> ranges) {
    List<Range> result = new ArrayList<>(ranges.size());
    for (Range range : ranges) {
      if (range instanceof Literal) {
        String literal = ((Literal)range).getLiteral();
        if (literal.isEmpty()) continue;
        int last = result.size() - 1;
        if (last >= 0 && result.get(last) instanceof Literal) {
          result.set(last, new Literal(((Literal)result.get(last)).getLiteral() + literal));
          continue;
        }
      }
      result.add(range);
    }
    return new JSTestNamePattern(result);
  }

  /** One literal pattern per name. */
  @NotNull
  public static List<JSTestNamePattern> toLiteralList(@NotNull List<String> names) {
    List<JSTestNamePattern> result = new ArrayList<>(names.size());
    for (String name : names) {
      result.add(literalPattern(name));
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof JSTestNamePattern && myRanges.equals(((JSTestNamePattern)o).myRanges);
  }

  @Override
  public int hashCode() {
    return myRanges.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    for (Range range : myRanges) {
      builder.append(range);
    }
    return builder.toString();
  }

  /** A piece of a test name. */
  public abstract static class Range {
    private final String myText;

    private Range(@NotNull String text) {
      myText = text;
    }

    @NotNull
    String getText() {
      return myText;
    }

    @Override
    public boolean equals(Object o) {
      return this == o || o != null && getClass() == o.getClass() && myText.equals(((Range)o).myText);
    }

    @Override
    public int hashCode() {
      return Objects.hash(getClass(), myText);
    }
  }

  /** A piece whose text is known. */
  public static final class Literal extends Range {
    public Literal(@NotNull String literal) {
      super(literal);
    }

    @NotNull
    public String getLiteral() {
      return getText();
    }

    @Override
    public String toString() {
      return getText();
    }
  }

  /** A piece known only at run time. */
  public static final class AnyRange extends Range {
    private AnyRange(@NotNull String sourceText) {
      super(sourceText);
    }

    @Override
    public String toString() {
      return "${" + getText() + "}";
    }
  }
}
