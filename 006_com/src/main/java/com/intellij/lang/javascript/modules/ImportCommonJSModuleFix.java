/*
 * Quick fix that inserts a module import for a reference and then rewrites that reference to the
 * imported name. Both invoke entry points lead to invokeAction, which picks the insertion scope,
 * then executeImpl and createNewImport. createNewImport asks the subclass for the import element
 * (createRequire), has the subclass insert it (insertCreatedElement), and then renames the
 * reference from the tail. The fix can also offer itself as a question hint; accepting that hint
 * runs the same invoke path and clears myNeedHint so the hint is not offered again.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.impl.ShowAutoImportPass;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.HintAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.inspections.FileHeaderKeeper;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ImportCommonJSModuleFix extends LocalQuickFixOnPsiElement implements ImportJSModuleBaseFix, LocalQuickFix, HintAction, HighPriorityAction {
  @NotNull protected final JSModuleFixDescriptor myFixDescriptor;
  @NotNull protected final String myQuotes;
  @Nullable protected final JSPlaceTail myTail;
  /**
   * Volatile because it is cleared inside the transaction submitted from the hint callback and
   * read again by later showHint calls.
   */
  private volatile boolean myNeedHint;

  protected ImportCommonJSModuleFix(@NotNull PsiElement node, @NotNull JSModuleFixDescriptor descriptor, @Nullable JSPlaceTail tail,
                                    @NotNull String quoteString) {
    this(node, descriptor, tail, quoteString, false);
  }

  protected ImportCommonJSModuleFix(@NotNull PsiElement node, @NotNull JSModuleFixDescriptor descriptor, @Nullable JSPlaceTail tail,
                                    @NotNull String quoteString, boolean needHint) {
    super(node);
    myTail = tail;
    myQuotes = quoteString;
    myFixDescriptor = descriptor;
    myNeedHint = needHint;
  }

  protected boolean isAcceptableReference(@Nullable PsiElement element) {
    return element instanceof JSReferenceExpression || element instanceof JSXmlLiteralExpression;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    return isAvailable();
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    // The platform runs this inside a write action because startInWriteAction returns true; the
    // assertion fails fast if that is not so.
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    PsiElement element = getStartElement();
    if (element != null) {
      FileHeaderKeeper headerKeeper = new FileHeaderKeeper(ES6CreateImportUtil.getExternalModuleScope(element));
      // The header state is saved before the edit and restored in finally, so it is restored even
      // when invokeAction throws.
      headerKeeper.saveStateAndCutHeader();
      try {
        invokeAction(element, editor);
      }
      finally {
        headerKeeper.restoreHeaderForSavedState();
      }
    }
  }

  public void invokeAction(@NotNull final PsiElement element, @Nullable Editor editor) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    PsiFile file = element.getContainingFile();
    JSEmbeddedContent embeddedContent = PsiTreeUtil.getParentOfType(element, JSEmbeddedContent.class, false);
    // Embedded content is used as the scope unless both it and the file are JSX. For example, a
    // script block in a non-JSX host file gets the import inside the block, but JSX content in a
    // JSX file gets it at file level.
    boolean useEmbeddedContent = embeddedContent != null && (!DialectDetector.isJSX(embeddedContent) || !DialectDetector.isJSX(file));
    final PsiElement scope = useEmbeddedContent ? embeddedContent : file;

    // A non-reference element yields no edit and no daemon restart.
    if (!isAcceptableReference(element)) {
      return;
    }

    executeImpl(element, editor, scope);
    // Restarts analysis of the file so highlighting reflects the new import and the renamed
    // reference.
    DaemonCodeAnalyzer.getInstance(scope.getProject()).restart(file);
  }

  protected void executeImpl(@NotNull PsiElement element, @Nullable Editor editor, @NotNull PsiElement scope) {
    createNewImport(element, scope, editor);
  }

  private void createNewImport(@NotNull PsiElement element, @NotNull PsiElement scope, @Nullable Editor editor) {
    // When the subclass cannot build the import element, nothing is inserted and the reference is
    // left untouched.
    PsiElement created = createRequire(scope);
    if (created == null) {
      return;
    }

    // The import is inserted before the reference is rewritten, so the new name refers to a
    // declaration that already exists.
    insertCreatedElement(scope, editor, created);
    replaceReferences(element, editor);
  }

  protected abstract void insertCreatedElement(@NotNull PsiElement scope, @Nullable Editor editor, @NotNull PsiElement created);

  protected void replaceReferences(PsiElement element, @Nullable Editor editor) {
    // With no tail, or an empty one, there is no target name and the reference keeps its text.
    if (myTail == null || myTail.getStrings().length == 0) {
      return;
    }
    replaceWithNewReference(element, editor, myTail.getLast());
  }

  protected void replaceWithNewReference(@NotNull PsiElement elementTarget, @Nullable Editor editor, @NotNull String newReferenceName) {
    if (elementTarget instanceof JSReferenceExpression) {
      JSReferenceExpression replaceTarget = (JSReferenceExpression)elementTarget;
      // An unqualified reference that already has the target name is left alone. For example,
      // `foo` with tail name `foo` is skipped, while `a.foo` is replaced by `foo`.
      if (replaceTarget.getQualifier() == null && newReferenceName.equals(replaceTarget.getReferenceName())) {
        return;
      }
      // The name is parsed as a throwaway JS file, and its first reference expression becomes the
      // replacement node.
      PsiFile dummy = createDummyFile(replaceTarget.getProject(), newReferenceName);
      PsiElement replace = replaceTarget.replace((JSExpression)PsiTreeUtil.findChildOfType(dummy, JSReferenceExpression.class));
      if (editor != null) {
        // Moving the caret to the end of the new reference leaves the cursor after the inserted
        // name.
        editor.getCaretModel().moveToOffset(replace.getTextRange().getEndOffset());
      }
    }
  }

  @Nullable
  protected abstract PsiElement createRequire(@NotNull PsiElement element);

  protected static PsiFile createDummyFile(Project project, final String text) {
    final PsiFileFactory psiFileFactory = PsiFileFactory.getInstance(project);
    return psiFileFactory.createFileFromText("dummy.js", JavaScriptFileType.INSTANCE, text);
  }

  @Override
  public boolean showHint(@NotNull Editor editor) {
    // The hint is offered only if it was requested at construction and has not yet been accepted.
    if (!myNeedHint) {
      return false;
    }

    final PsiElement element = getStartElement();
    if (element != null && element.isValid()) {
      final Project project = editor.getProject();
      if (project == null) {
        return false;
      }

      final PsiReference reference = element.getReference();
      if (reference == null) {
        return false;
      }
      final PsiElement referenceElement = reference.getElement();
      final TextRange rangeInElement = reference.getRangeInElement();

      final int elOffset = referenceElement.getTextRange().getStartOffset();
      // Converts the in-element range to file offsets. For example, an element start of 100 with a
      // range of 2..5 gives 102..105.
      final TextRange range = new TextRange(elOffset + rangeInElement.getStartOffset(), elOffset + rangeInElement.getEndOffset());
      final String message = ShowAutoImportPass.getMessage(false, getVarName());
      // The callback runs when the user accepts the hint. It rechecks the project and element
      // because the hint may be accepted after edits, then applies the fix as an undoable command
      // in a write action.
      HintManager.getInstance().showQuestionHint(editor, message, range.getStartOffset(), range.getEndOffset(), () -> {
        if (project.isDisposed() || !element.isValid()) {
          return false;
        }

        TransactionGuard.submitTransaction(project, () -> {
          Runnable runnable = () -> WriteAction.run(() -> invoke(project, editor, element.getContainingFile()));
          CommandProcessor.getInstance().executeCommand(project, runnable, getClass().getName(), ImportCommonJSModuleFix.this);
          myNeedHint = false;
        });

        return true;
      });
      // Returning true here means the hint was shown, not that the fix was applied.
      return true;
    }

    return false;
  }

  @NotNull
  @Override
  public String getPath() {
    return myFixDescriptor.getFromPath();
  }

  /**
   * The tail's last name is preferred for the hint message because it is the name the reference
   * will be rewritten to.
   */
  private String getVarName() {
    if (myTail != null) {
      return myTail.getLast();
    }
    else {
      return myFixDescriptor.getImportedName();
    }
  }

  @Override
  public boolean startInWriteAction() {
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    // This is the editor-less entry point, so there is no caret move and the header is not saved
    // and restored around the edit.
    if (isAcceptableReference(startElement)) {
      invokeAction(startElement, null);
    }
  }
}
