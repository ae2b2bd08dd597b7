// Stand-in for the host: a Complete Statement handler made of fixers run on the statement at the caret, then enter processors.
package com.intellij.lang;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.actions.EnterAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

  /** The leaf at the caret; where the caret ends a line, the one before it. */
  protected @Nullable PsiElement getStatementAtCaret(Editor editor, PsiFile psiFile) {
    int offset = editor.getCaretModel().getOffset();
    CharSequence text = editor.getDocument().getCharsSequence();
    return psiFile.findElementAt(offset > 0 && (offset == text.length() || text.charAt(offset) == '\n') ? offset - 1 : offset);
  }

  /**
   * Complete Statement: runs the fixers, in their order, on the statement at the caret and its parts, reading the file again
   * after each change, each fixer changing the text once at most; then the enter processors place the caret, else a line
   * break follows the statement.
   */
  public boolean process(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
    Document document = editor.getDocument();
    String before = document.getText();
    PsiFile file = psiFile;
    Set<Fixer<?>> used = new HashSet<>();
    PsiElement atCaret = getStatementAtCaret(editor, file);
    while (atCaret != null && fix(editor, atCaret, used)) {
      PsiDocumentManager.getInstance(project).commitDocument(document);
      PsiFile now = PsiDocumentManager.getInstance(project).getPsiFile(document);
      if (now != null) file = now;
      atCaret = getStatementAtCaret(editor, file);
    }
    boolean modified = !before.equals(document.getText());
    for (FixEnterProcessor processor : myEnterProcessors) {
      if (atCaret != null && processor.doEnter(atCaret, file, editor, modified)) return true;
    }
    if (atCaret != null && atCaret.getTextRange().getEndOffset() > editor.getCaretModel().getOffset()) {
      editor.getCaretModel().moveToOffset(atCaret.getTextRange().getEndOffset());
    }
    EnterAction.insertNewLineAtCaret(editor);
    return true;
  }

  /** Runs the fixers not yet used on the element and the parts collected under it until one changes the text; whether one did. */
  @SuppressWarnings("unchecked")
  private boolean fix(@NotNull Editor editor, @NotNull PsiElement atCaret, Set<Fixer<?>> used) {
    String text = editor.getDocument().getText();
    List<PsiElement> elements = collect(atCaret, atCaret, new ArrayList<>());
    for (Fixer<? extends SmartEnterProcessorWithFixers> fixer : myFixers) {
      if (used.contains(fixer)) continue;
      for (PsiElement element : elements) {
        ((Fixer<SmartEnterProcessorWithFixers>)fixer).apply(editor, this, element);
        if (!text.equals(editor.getDocument().getText())) return used.add(fixer);
      }
    }
    return false;
  }

  private List<PsiElement> collect(@NotNull PsiElement atCaret, @NotNull PsiElement element, List<PsiElement> into) {
    into.add(element);
    if (element == atCaret ? collectChildrenRecursively(atCaret) : !doNotStepInto(element)) {
      for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) collect(atCaret, child, into);
    }
    return into;
  }

  /** Notes an offset where the completed code still lacks something. */
  protected void registerUnresolvedError(int offset) {
  }

  public abstract static class Fixer<P extends SmartEnterProcessorWithFixers> {
    public abstract void apply(@NotNull Editor editor, @NotNull P processor, @NotNull PsiElement element);
  }

  public abstract static class FixEnterProcessor {
    public abstract boolean doEnter(PsiElement atCaret, PsiFile file, @NotNull Editor editor, boolean modified);

    /** Breaks the line at the caret. */
    protected void plainEnter(@NotNull Editor editor) {
      EnterAction.insertNewLineAtCaret(editor);
    }
  }
}
