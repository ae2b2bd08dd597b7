// Stand-in for the host: a Complete Statement handler made of fixers run on the statement at the caret, then enter processors.
package com.intellij.lang;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SmartEnterProcessorWithFixers {
  protected final List<Fixer<? extends SmartEnterProcessorWithFixers>> myFixers = new ArrayList<>();
  protected final List<FixEnterProcessor> myEnterProcessors = new ArrayList<>();

  @SafeVarargs
  protected final void addFixers(Fixer<? extends SmartEnterProcessorWithFixers>... fixers) {
    myFixers.addAll(Arrays.asList(fixers));
  }

  protected void addEnterProcessors(FixEnterProcessor... processors) {
    myEnterProcessors.addAll(Arrays.asList(processors));
  }

  public boolean doNotStepInto(PsiElement element) {
    return false;
  }

  protected boolean collectChildrenRecursively(@NotNull PsiElement atCaret) {
    return true;
  }

  protected PsiElement restoreElementAtCaret(PsiFile file, PsiElement origElement, RangeMarker marker) {
    return origElement;
  }

  protected @Nullable PsiElement getStatementAtCaret(Editor editor, PsiFile psiFile) {
    return psiFile.findElementAt(editor.getCaretModel().getOffset());
  }

  /** Notes an offset where the completed code still lacks something. */
  protected void registerUnresolvedError(int offset) {
  }

  public abstract static class Fixer<P extends SmartEnterProcessorWithFixers> {
    public abstract void apply(@NotNull Editor editor, @NotNull P processor, @NotNull PsiElement element);
  }

  public abstract static class FixEnterProcessor {
    public abstract boolean doEnter(PsiElement atCaret, PsiFile file, @NotNull Editor editor, boolean modified);

    protected void plainEnter(@NotNull Editor editor) {
    }
  }
}
