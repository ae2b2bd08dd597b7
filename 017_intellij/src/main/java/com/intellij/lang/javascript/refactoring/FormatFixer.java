package com.intellij.lang.javascript.refactoring;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A postponed formatting of a piece of a file: refactorings collect these while they change the PSI and run them at the end.
 */
public abstract class FormatFixer {
  public enum Mode {
    Reformat
  }

  protected final @NotNull Mode myMode;

  protected FormatFixer(@NotNull Mode mode) {
    myMode = mode;
  }

  public static @NotNull FormatFixer create(@NotNull PsiElement element, @NotNull Mode mode) {
    return create(element, element, mode);
  }

  /** Formats the range from the start of {@code first} to the end of {@code last}, as they stand when the fixer runs. */
  public static @NotNull FormatFixer create(@NotNull PsiElement first, @NotNull PsiElement last, @NotNull Mode mode) {
    return new FormatFixer(mode) {
      @Override
      protected @Nullable PsiFile getFile() {
        return first.isValid() ? first.getContainingFile() : null;
      }

      @Override
      protected @Nullable TextRange getRange() {
        if (!first.isValid() || !last.isValid()) return null;
        return new TextRange(first.getTextRange().getStartOffset(), last.getTextRange().getEndOffset());
      }
    };
  }

  public static @NotNull FormatFixer create(@NotNull PsiFile file, @NotNull TextRange range, @NotNull Document document, @NotNull Mode mode) {
    return new FormatFixer(mode) {
      @Override
      protected @Nullable PsiFile getFile() {
        return file.isValid() ? file : null;
      }

      @Override
      protected @Nullable TextRange getRange() {
        return range;
      }

      @Override
      protected @Nullable Document getDocument(@NotNull PsiFile psiFile) {
        return document;
      }
    };
  }

  protected abstract @Nullable PsiFile getFile();

  protected abstract @Nullable TextRange getRange();

  protected @Nullable Document getDocument(@NotNull PsiFile file) {
    return PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
  }

  public void fixFormat() {
    PsiFile file = getFile();
    TextRange range = getRange();
    if (file == null || range == null) return;
    Document document = getDocument(file);
    if (document != null) {
      PsiDocumentManager.getInstance(file.getProject()).doPostponedOperationsAndUnblockDocument(document);
    }
    CodeStyleManager.getInstance(file.getProject()).reformatText(file, range.getStartOffset(), range.getEndOffset());
  }

  /** Runs the fixers from the end of the text to its start, so that formatting one range does not move the ranges still waiting. */
  public static void fixAll(@NotNull Collection<? extends FormatFixer> fixers) {
    List<FormatFixer> sorted = new ArrayList<>(fixers);
    sorted.sort(Comparator.comparingInt((FormatFixer fixer) -> {
      TextRange range = fixer.getRange();
      return range == null ? -1 : range.getStartOffset();
    }).reversed());
    for (FormatFixer fixer : sorted) {
      fixer.fixFormat();
    }
  }
}
