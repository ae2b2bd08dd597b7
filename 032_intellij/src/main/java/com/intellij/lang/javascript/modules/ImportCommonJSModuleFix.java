/*
 * Base quick fix that inserts a module import statement and can rewrite the usage. Subclasses
 * provide the statement through createRequire and choose the anchor through isPreferImportAnchor.
 * invokeAction picks the container, which is the embedded script block or else the file. It places
 * the statement after the last existing import, or at the top if there is none. It then calls
 * doSomethingWithCurrentFile and restarts highlighting. A smart pointer keeps the reference usable
 * across PSI changes.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.HintAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public abstract class ImportCommonJSModuleFix implements ImportJSModuleBaseFix, LocalQuickFix, HintAction, HighPriorityAction {
  @NotNull protected final ModuleFixCreator.FixDescriptor myFixDescriptor;
  protected final boolean mySingleQuotes;
  /**
   * A smart pointer lets invoke() find the reference even after edits have rebuilt the PSI. It
   * returns null if the element is gone, and then nothing is done.
   */
  private final SmartPsiElementPointer<JSReferenceExpression> myPointer;

  protected ImportCommonJSModuleFix(@NotNull JSReferenceExpression node,
                                                  @NotNull ModuleFixCreator.FixDescriptor descriptor, boolean singleQuotes) {
    mySingleQuotes = singleQuotes;
    myFixDescriptor = descriptor;
    final SmartPointerManager manager = SmartPointerManager.getInstance(node.getProject());
    myPointer = manager.createSmartPsiElementPointer(node);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    JSReferenceExpression node = myPointer.getElement();
    if (node != null) {
      invokeAction(node, editor);
    }
  }

  private void invokeAction(PsiElement reference, Editor editor) {
    final JSEmbeddedContent embeddedContent =
      PsiTreeUtil.getParentOfType(reference, JSEmbeddedContent.class, false);
    final PsiElement node = embeddedContent != null ? embeddedContent : reference.getContainingFile();
    if (!(reference instanceof JSReferenceExpression)) return;
    JSReferenceExpression usage = (JSReferenceExpression)reference;
    // The anchor is the last import in the container. If there is none, the new statement goes
    // first.
    final LastImportInScope lastImportInScope = new LastImportInScope(isPreferImportAnchor());
    final PsiElement anchor = lastImportInScope.findAndSelect(node);
    PsiElement usageStatement = createRequire(node.getProject());
    if (anchor == null) {
      // a file does not have statements yet or does not have imports
      PsiElement firstChild = node.getFirstChild();
      if (firstChild != null) {
        // In an embedded block, a newline parsed from a dummy file is put in front first. The
        // statement is then added before the old first child, which leaves it between the newline
        // and the existing code.
        if (embeddedContent != null) {
          final PsiFile file = createDummyFile(reference.getProject(), "\n");

          embeddedContent.addBefore(file.getFirstChild(), firstChild);
        }
        node.addBefore(usageStatement, firstChild);
      }
      else {
        node.add(usageStatement);
      }
    }
    else {
      node.addAfter(usageStatement, anchor);
    }

    doSomethingWithCurrentFile(usage, editor);
    // Restarting the analyzer re-highlights the file, so the warning for the now-imported name
    // clears.
    DaemonCodeAnalyzer.getInstance(node.getProject()).restart(node.getContainingFile());
  }

  protected void doSomethingWithCurrentFile(JSReferenceExpression node, Editor editor) {
    // Does nothing when there is no tail. Otherwise the usage is replaced by whatever parses from
    // the last tail segment. For example, the tail ["a","b"] puts the parsed "b" in its place.
    if (myFixDescriptor.getTail() == null || myFixDescriptor.getTail().length == 0) return;
    final String[] tail = myFixDescriptor.getTail();
    final PsiFile dummyFile = createDummyFile(node.getProject(), tail[tail.length - 1]);
    PsiElement newElement = dummyFile.getFirstChild();
    PsiElement element = node.replace(newElement);
    // The editor is null when called from applyFix, so the caret moves only on the invoke() path.
    if (editor != null) {
      editor.getCaretModel().moveToOffset(element.getTextRange().getEndOffset());
    }
  }

  protected abstract boolean isPreferImportAnchor();

  protected abstract PsiElement createRequire(Project project);

  /**
   * Parses the text as a throwaway JavaScript file, which is how new PSI elements are made here.
   */
  protected static PsiFile createDummyFile(Project project, String text) {
    PsiFileFactory psiFileFactory = PsiFileFactory.getInstance(project);
    return psiFileFactory.createFileFromText("dummy." + JavaScriptFileType.INSTANCE.getDefaultExtension(), JavaScriptFileType.INSTANCE, text);
  }

  @Override
  public boolean showHint(@NotNull Editor editor) {
    return false;
  }

  public String getPath() {
    return myFixDescriptor.getFromPath();
  }

  @Override
  public String getVarName() {
    // Uses the last tail segment when there is one, and otherwise the first word in the file. This
    // matches the text doSomethingWithCurrentFile inserts.
    if ( myFixDescriptor.getTail() != null && myFixDescriptor.getTail().length > 0 ) {
      final String[] tailFirst = myFixDescriptor.getTail();
      return tailFirst[tailFirst.length - 1];
    }
    return myFixDescriptor.getFirstWordInFile();
  }

  @Override
  public boolean startInWriteAction() {
    // The fix edits the PSI, so it has to run inside a write action.
    return true;
  }

  @Nls
  @NotNull
  @Override
  public String getName() {
    // Always the base class name, whatever the subclass.
    return ImportCommonJSModuleFix.class.getSimpleName();
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Node.js";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    // Other element types are ignored. The editor passed on is null, so the caret is left where it
    // is.
    if (element instanceof JSReferenceExpression) {
      invokeAction(element, null);
    }
  }
}
