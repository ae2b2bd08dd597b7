// Stand-in for the host: one highlighted range of an editor (its severity, text and fixes; tooltip and end-of-line marks are not kept).
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class HighlightInfo {
  private final HighlightInfoType myType;
  private final TextRange myRange;
  private final String myDescription;
  private final List<IntentionAction> myFixes;

  private HighlightInfo(HighlightInfoType type, TextRange range, String description, List<IntentionAction> fixes) {
    myType = type;
    myRange = range;
    myDescription = description;
    myFixes = fixes;
  }

  public static @NotNull Builder newHighlightInfo(@NotNull HighlightInfoType type) {
    return new BuilderImpl(type);
  }

  /** The highlight type a problem of this severity gets. */
  public static @NotNull ProblemHighlightType convertSeverityToProblemHighlight(@NotNull HighlightSeverity severity) {
    if (severity == HighlightSeverity.ERROR) return ProblemHighlightType.ERROR;
    if (severity == HighlightSeverity.WARNING) return ProblemHighlightType.WARNING;
    if (severity == HighlightSeverity.INFORMATION) return ProblemHighlightType.INFORMATION;
    return ProblemHighlightType.WEAK_WARNING;
  }

  public @NotNull HighlightInfoType getType() {
    return myType;
  }

  public @NotNull HighlightSeverity getSeverity() {
    return myType.getSeverity(null);
  }

  public int getStartOffset() {
    return myRange.getStartOffset();
  }

  public int getEndOffset() {
    return myRange.getEndOffset();
  }

  public @Nullable String getDescription() {
    return myDescription;
  }

  public @NotNull List<IntentionAction> getFixes() {
    return myFixes;
  }

  public interface Builder {
    @NotNull Builder range(@NotNull TextRange textRange);

    /** The node's range in the file. */
    @NotNull Builder range(@NotNull ASTNode node);

    /** A range given relative to the element's start. */
    @NotNull Builder range(@NotNull PsiElement element, @NotNull TextRange rangeInElement);

    /** The style is not kept. */
    @NotNull Builder textAttributes(@NotNull TextAttributesKey key);

    /** The style is not kept. */
    @NotNull Builder textAttributes(@NotNull TextAttributes attributes);

    @NotNull Builder description(@NotNull String description);

    @NotNull Builder escapedToolTip(@NotNull String escapedToolTip);

    @NotNull Builder endOfLine();

    @NotNull Builder registerFix(@NotNull IntentionAction action, @Nullable List<? extends IntentionAction> options,
                                 @Nullable String displayName, @Nullable TextRange fixRange, @Nullable HighlightDisplayKey key);

    @Nullable HighlightInfo create();
  }

  private static final class BuilderImpl implements Builder {
    private final HighlightInfoType myType;
    private TextRange myRange;
    private String myDescription;
    private final List<IntentionAction> myFixes = new ArrayList<>();

    BuilderImpl(HighlightInfoType type) {
      myType = type;
    }

    @Override
    public @NotNull Builder range(@NotNull TextRange textRange) {
      myRange = textRange;
      return this;
    }

    @Override
    public @NotNull Builder range(@NotNull ASTNode node) {
      return range(node.getTextRange());
    }

    @Override
    public @NotNull Builder range(@NotNull PsiElement element, @NotNull TextRange rangeInElement) {
      return range(rangeInElement.shiftRight(element.getTextRange().getStartOffset()));
    }

    @Override
    public @NotNull Builder textAttributes(@NotNull TextAttributesKey key) {
      return this;
    }

    @Override
    public @NotNull Builder textAttributes(@NotNull TextAttributes attributes) {
      return this;
    }

    @Override
    public @NotNull Builder description(@NotNull String description) {
      myDescription = description;
      return this;
    }

    @Override
    public @NotNull Builder escapedToolTip(@NotNull String escapedToolTip) {
      return this;
    }

    @Override
    public @NotNull Builder endOfLine() {
      return this;
    }

    /**
     * Only the action is kept here; the options, display name, fix range and key are dropped,
     * whereas the platform records them with the fix.
     */
    @Override
    public @NotNull Builder registerFix(@NotNull IntentionAction action, @Nullable List<? extends IntentionAction> options,
                                        @Nullable String displayName, @Nullable TextRange fixRange, @Nullable HighlightDisplayKey key) {
      myFixes.add(action);
      return this;
    }

    @Override
    public @Nullable HighlightInfo create() {
      return myRange == null ? null : new HighlightInfo(myType, myRange, myDescription, List.copyOf(myFixes));
    }
  }
}
