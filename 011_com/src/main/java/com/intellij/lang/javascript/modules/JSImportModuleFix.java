/*
 * Offers a quick fix that adds a module import for an unresolved JavaScript reference and, when a
 * tail is given, rewrites the reference afterwards. Invocation from the editor, from the
 * inspection and from the auto-import question hint all reach invokeAction. invokeAction runs the
 * candidate's executor, rewrites references, then restarts highlighting for the file. Each fix
 * holds one candidate and an optional tail. The hint flag is cleared once the hint's action has
 * been submitted, so the hint is offered only once. Fixes of this class are ordered by their
 * candidates, and any other action is compared by displayed text.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.impl.ShowAutoImportPass;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.PriorityAction;
import com.intellij.codeInspection.HintAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.ide.IdeBundle;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSDisposable;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.modules.imports.JSImportCandidateWithExecutor;
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSImportModuleFix extends LocalQuickFixOnPsiElement implements ImportJSModuleBaseFix, LocalQuickFix, HintAction, PriorityAction, Comparable<IntentionAction> {

  /**
   * Computed from the candidate the first time getText needs it, then cached for the fix's
   * lifetime.
   */
  private final NotNullLazyValue<String> myInsertedText = NotNullLazyValue.createValue(() -> {
    JSImportCandidateWithExecutor candidateWithExecutor = getCandidateWithExecutor();

    return candidateWithExecutor.getImportText();
  });

  protected final @NotNull JSImportCandidateWithExecutor myCandidate;
  protected final @Nullable JSPlaceTail myTail;
  /**
   * Read in showHint and written inside the transaction that the hint's callback submits; volatile
   * makes that write visible to later reads on other threads.
   */
  private volatile boolean myNeedHint;

  public JSImportModuleFix(@NotNull PsiElement node,
                           @NotNull JSImportCandidateWithExecutor descriptor,
                           @Nullable JSPlaceTail tail,
                           boolean needHint) {
    super(node);
    myTail = tail;
    myCandidate = descriptor;
    myNeedHint = needHint;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    // Besides the base-class availability check, the candidate must carry a descriptor; a
    // candidate without one offers no fix.
    return isAvailable() && myCandidate.getDescriptor() != null;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    // Must already run inside a write action, which startInWriteAction requests from the platform.
    // A null start element turns the call into a no-op.
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    final PsiElement element = getStartElement();
    if (element != null) {
      invokeAction(element, editor);
    }
  }

  @Override
  public void invokeAction(@NotNull PsiElement element, @Nullable Editor editor) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    final PsiFile file = element.getContainingFile();
    // The innermost embedded JS content is used as scope unless both that content and the file are
    // JSX, in which case the whole file is used.
    JSEmbeddedContent embeddedContent = PsiTreeUtil.getParentOfType(element, JSEmbeddedContent.class, false);
    boolean useEmbeddedContent =
      embeddedContent != null && (!DialectDetector.isJSX(embeddedContent) || !DialectDetector.isJSX(file));
    PsiElement scope = useEmbeddedContent ? embeddedContent : file;
    // The import is applied before highlighting restarts, so the file is re-analyzed with the new
    // import in place.
    executeImpl(element, editor);
    DaemonCodeAnalyzer.getInstance(scope.getProject()).restart(file);
  }

  /**
   * Order matters: the executor inserts the import first, and only then are references rewritten
   * against it.
   */
  protected void executeImpl(@NotNull PsiElement element, @Nullable Editor editor) {
    myCandidate.execute();
    replaceReferences(element, editor);
  }

  protected void replaceReferences(PsiElement element, Editor editor) {
    // Without a tail, or with an empty one, the reference is left as written and only the import
    // is added.
    if (myTail == null || myTail.getStrings().length == 0) {
      return;
    }
    // With no tail reference to replace, the target climbs to the leftmost qualifier, e.g. from
    // a.b.c to a.
    PsiElement e = correctReplaceTarget(element);
    if (e instanceof JSReferenceExpression) {
      String name = ((JSReferenceExpression)e).getReferenceName();
      if (name != null) {
        // The target is swapped for an unqualified reference of its own name. A qualified target
        // such as ns.Foo becomes Foo, and an unqualified one stays untouched.
        replaceWithNewReference(e, editor, name);
      }
    }
  }

  protected void replaceWithNewReference(@NotNull PsiElement elementTarget, @Nullable Editor editor, @NotNull String newReferenceName) {
    if (!(elementTarget instanceof JSReferenceExpression)) {
      return;
    }
    final JSReferenceExpression replaceTarget = (JSReferenceExpression)elementTarget;
    // An unqualified reference that already has the new name needs no change.
    if (replaceTarget.getQualifier() == null &&
        newReferenceName.equals(replaceTarget.getReferenceName())) {
      return;
    }

    // The replacement node comes from parsing the name alone in a throwaway JavaScript file and
    // taking its first reference expression.
    final PsiFile dummy = createDummyFile(replaceTarget.getProject(), newReferenceName);
    final JSReferenceExpression expr = PsiTreeUtil.findChildOfType(dummy, JSReferenceExpression.class);
    final PsiElement replace = replaceTarget.replace(expr);
    if (editor != null) {
      // Puts the caret just after the inserted reference.
      editor.getCaretModel().moveToOffset(replace.getTextRange().getEndOffset());
    }
  }

  protected static PsiFile createDummyFile(final Project project, final String text) {
    final PsiFileFactory psiFileFactory = PsiFileFactory.getInstance(project);
    // The file name only labels the scratch file; parsing follows the plain JavaScript file type.
    return psiFileFactory.createFileFromText("dummy.js", JavaScriptFileType.INSTANCE, text);
  }

  @Override
  public boolean showHint(@NotNull Editor editor) {
    // Returns false whenever no hint is shown: not requested at construction, already consumed, or
    // nothing to anchor it to.
    if (!myNeedHint) return false;
    final PsiElement element = getStartElement();
    if (element == null || !element.isValid()) return false;
    final Project project = editor.getProject();
    if (project == null) return false;

    PsiReference reference = element.getReference();
    if (reference == null) return false;
    final PsiElement referenceElement = reference.getElement();
    final TextRange rangeInElement = reference.getRangeInElement();
    final int elOffset = referenceElement.getTextRange().getStartOffset();
    // The reference's range inside its element, shifted by the element's start offset; e.g. an
    // element at 100 with range 0..3 highlights 100..103.
    final TextRange range = new TextRange(elOffset + rangeInElement.getStartOffset(), elOffset + rangeInElement.getEndOffset());
    // Names the tail's last part when a tail exists, otherwise the candidate's name.
    final String message = ShowAutoImportPass.getMessage(false, getVarName());

    HintManager.getInstance().showQuestionHint(editor, message, range.getStartOffset(), range.getEndOffset(),
                                               () -> {
                                                 // The callback runs later, so the project and
                                                 // element are checked again; false declines the
                                                 // action.
                                                 if (project.isDisposed() || !element.isValid()) {
                                                   return false;
                                                 }
                                                 // The import runs as an undoable command inside a
                                                 // write action, in a transaction tied to the
                                                 // project's JS disposable. The flag is cleared
                                                 // afterwards so this fix does not offer the hint
                                                 // again.
                                                 TransactionGuard.submitTransaction(JSDisposable.getInstance(project), () -> {
                                                   Runnable runnable = () -> WriteAction.run(
                                                     () -> invoke(project, editor, element.getContainingFile()));
                                                   CommandProcessor.getInstance().executeCommand(project, runnable, getText(), this);
                                                   myNeedHint = false;
                                                 });
                                                 return true;
                                               });
    return true;
  }

  public @NotNull String getPath() {
    final JSImportDescriptor descriptor = myCandidate.getDescriptor();
    // Empty when the candidate has no descriptor.
    return descriptor != null ? descriptor.getModuleName() : "";
  }

  private String getVarName() {
    if (myTail != null) {
      return myTail.getLast();
    }
    return myCandidate.getName();
  }

  @Override
  public boolean startInWriteAction() {
    return true;
  }

  protected @NotNull String getQuote() {
    PsiElement element = getStartElement();
    // Uses the code-style quote at the start element, falling back to a double quote once that
    // element is gone.
    return element != null ? JSCodeStyleSettings.getQuote(element) : "\"";
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    // The inspection path passes no editor, so the caret is not moved.
    invokeAction(startElement, null);
  }

  @Override
  public @NotNull PriorityAction.Priority getPriority() {
    return Priority.TOP;
  }

  private @NotNull PsiElement correctReplaceTarget(@NotNull PsiElement reference) {
    if (reference instanceof JSReferenceExpression) {
      // Only whether the tail supplies a reference matters here; if it does, the element itself
      // stays the target instead of its leftmost qualifier.
      PsiElement referenceToReplace = myTail == null ? null : myTail.getTailToReplaceReference();
      JSReferenceExpression replaceTarget = (JSReferenceExpression)reference;
      if (referenceToReplace == null) {
        while (replaceTarget.getQualifier() instanceof JSReferenceExpression) {
          replaceTarget = (JSReferenceExpression)replaceTarget.getQualifier();
        }
      }
      //noinspection ConstantConditions
      return replaceTarget;
    }
    return reference;
  }

  private String getInsertedText() {
    return myInsertedText.getValue();
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    //noinspection DialogTitleCapitalization
    return JavaScriptBundle.message("js.inspection.es6.modules.dependencies.family.name");
  }

  private @NotNull JSImportCandidateWithExecutor getCandidateWithExecutor() {
    return myCandidate;
  }

  @Override
  public @Nls @NotNull String getText() {
    // The import text is wrapped in the quote inverted from the code-style quote, so the wrapping
    // stays distinct from quotes inside the text.
    String wholeImportWrapQuote = ES6ImportPsiUtil.invertQuote(getQuote());
    return IdeBundle.message("quickfix.text.insert.0", wholeImportWrapQuote + getInsertedText() + wholeImportWrapQuote);
  }

  @Override
  public int compareTo(@NotNull IntentionAction o) {
    // Two import fixes compare by their candidates; against any other action the comparison falls
    // back to displayed text.
    if (o instanceof JSImportModuleFix) {
      return myCandidate.compareTo(((JSImportModuleFix)o).myCandidate);
    }
    return Comparing.compare(getText(), o.getText());
  }
}
