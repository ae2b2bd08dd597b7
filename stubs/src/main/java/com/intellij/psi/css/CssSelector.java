// Stand-in for the host: a CSS selector (simple selectors joined by combinators).
package com.intellij.psi.css;

import com.intellij.lang.Language;
import com.intellij.psi.css.resolve.CssResolver;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

public interface CssSelector extends CssElement {
  CssSelector[] EMPTY_ARRAY = new CssSelector[0];

  enum Combinator {
    DESCENDANT(" "), CHILD(">"), SIBLING("+"), FOLLOWING_SIBLING("~");

    private final String myPresentation;

    Combinator(String presentation) {
      myPresentation = presentation;
    }

    public @NotNull String getPresentation() {
      return myPresentation;
    }
  }

  @NotNull String getPresentableText();

  Combinator @NotNull [] getCombinators();

  CssSimpleSelector @NotNull [] getSimpleSelectors();

  Specificity getSpecificity();

  boolean processAmpersandEvaluatedSelectors(@NotNull CssSelector originalSelector, @Nullable Language language,
                                             @NotNull Processor<CssSelector> processor);

  boolean isMatch(@NotNull XmlTag tag, @NotNull CssResolver resolver, @Nullable Map<XmlTag, CssSimpleSelector> mapping);

  boolean isHierarchicalSelectorThatMatchesSubtag(@NotNull XmlTag tag, @NotNull CssResolver resolver);

  @Nullable CssRuleset getRuleset();

  boolean isAmpersandSelector();

  int getLineNumber();
}
