/*
 * Runs the JavaScript extract-function refactoring as an in-place template, letting the user
 * rename the new function where it is declared and where it is called. When the template starts,
 * createFieldToStartTemplateOn saves the document text and selection, runs the handler's
 * refactoring in a write action, and records the new declaration and the call's name element with
 * range markers. getVariable, checkLocalScope and getCaretOffset then read that state, so they
 * depend on that method having run first. performCleanup uses the saved text and selection to put
 * the document back while the declaration can still be located.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler.ContextInfo;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler.IntroductionScope;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler.Result;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.introduce.inplace.AbstractInplaceIntroducer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler.REFACTORING_NAME;

public class JSFunctionInplaceIntroducer extends AbstractInplaceIntroducer<JSNamedElement, PsiElement> {
  private final JSExtractFunctionHandler myHandler;
  private final DefaultJSExtractFunctionSettings mySettings;
  private final ContextInfo myContextInfo;
  /**
   * A smart pointer keeps the scope element reachable across the edits the refactoring makes;
   * getIntroductionScope returns whatever the pointer resolves to, which may be null.
   */
  private final SmartPsiElementPointer<PsiElement> scopePointer;

  /**
   * Set only after a successful extraction and read later by checkLocalScope and getVariable.
   */
  private PsiFile myFile;
  /**
   * The whole document text captured just before extraction; it stays null until the template
   * starts, and revertStateOnFailure then skips the text restore.
   */
  @Nullable
  private String myOriginalDocumentText;
  @Nullable
  private TextRange myOriginalSelection;

  public JSFunctionInplaceIntroducer(@NotNull final JSExtractFunctionHandler extractFunctionHandler,
                                     @NotNull final DefaultJSExtractFunctionSettings settings,
                                     @NotNull final ContextInfo contextInfo,
                                     @NotNull final IntroductionScope introductionScope) {
    // No initial expression or occurrences are passed; the template targets are assigned once the
    // refactoring has produced them.
    super(contextInfo.project,
          contextInfo.editor,
          null, null, JSElement.EMPTY_ARRAY,
          REFACTORING_NAME, JavaScriptFileType.INSTANCE);
    myWholePanel.add(getPreviewComponent());
    myHandler = extractFunctionHandler;
    mySettings = settings;
    myContextInfo = contextInfo;
    scopePointer = SmartPointerManager.getInstance(contextInfo.project).createSmartPsiElementPointer(introductionScope.parent);
  }

  @Nullable
  public PsiElement getIntroductionScope() {
    return scopePointer.getElement();
  }

  protected String getActionName() {
    return "ExtractMethod";
  }

  @Override
  @Nullable
  protected JSNamedElement createFieldToStartTemplateOn(final boolean replaceAll, @NotNull final String[] names) {
    // The snapshot must be taken before doRefactoring changes the document, or the revert would
    // restore the edited text.
    myOriginalDocumentText = myEditor.getDocument().getText();
    myOriginalSelection = new TextRange(myEditor.getSelectionModel().getSelectionStart(), myEditor.getSelectionModel().getSelectionEnd());
    Result result = WriteAction.compute(() -> myHandler.doRefactoring(myContextInfo, mySettings));

    // A null result from the handler means no template target, so the template does not start.
    if (result == null) {
      return null;
    }
    JSNamedElement declaration = result.getDeclaration();
    JSReferenceExpression reference = result.getReference();
    assert declaration != null : "expected declaration to be valid";
    assert reference != null : "expected reference to be valid";

    // The declaration becomes the template's variable and the call's name element becomes its
    // expression; each gets a greedy marker so both can be found again after edits.
    myLocalVariable = declaration;
    myFile = myLocalVariable.getContainingFile();
    myLocalMarker = createMarker(myLocalVariable);

    myExpr = reference.getReferenceNameElement();
    myExprMarker = createMarker(myExpr);
    return (JSNamedElement)myLocalVariable;
  }

  @Override
  @NotNull
  protected String[] suggestNames(final boolean replaceAll, @Nullable final JSNamedElement variable) {
    // Offers a single default name for the extracted function.
    return new String[]{"extracted"};
  }

  protected void performIntroduce() {
  }

  public boolean isReplaceAllOccurrences() {
    return false;
  }

  @Override
  protected int getCaretOffset() {
    final PsiElement expr = myExpr;
    // The caret goes to the start of the call's name while that element is still valid, and
    // otherwise to the base class's position.
    if (expr != null && expr.isValid()) {
      return expr.getTextRange().getStartOffset();
    }
    return super.getCaretOffset();
  }

  @Override
  public void finish(final boolean success) {
    // Guards against running the base finish logic a second time once the template has already
    // finished.
    if (!myFinished) {
      super.finish(success);
    }
  }

  public void setReplaceAllOccurrences(final boolean allOccurrences) {
  }

  @Nullable
  protected JComponent getComponent() {
    return myWholePanel;
  }

  @Override
  protected void saveSettings(@NotNull final JSNamedElement variable) {
  }

  @Override
  @Nullable
  protected PsiElement checkLocalScope() {
    // The whole file containing the declaration serves as the local scope.
    return myFile;
  }

  @Override
  @Nullable
  protected JSNamedElement getVariable() {
    // Returns null before the template has started and once the file has become invalid.
    if (myLocalMarker == null) {
      return null;
    }
    if (!myFile.isValid()) {
      return null;
    }

    // The declaration is found again from the marker's offset rather than from the stored element,
    // because renaming can replace PSI elements; the non-strict lookup lets the element at that
    // offset count when it is itself a named element.
    final PsiElement element = myFile.getContainingFile().findElementAt(myLocalMarker.getStartOffset());

    return PsiTreeUtil.getParentOfType(element, JSNamedElement.class, false);
  }

  @Override
  protected RangeMarker createMarker(final PsiElement element) {
    final RangeMarker marker = super.createMarker(element);
    // Greedy on both sides, so text typed at either edge of the name stays inside the marker.
    marker.setGreedyToLeft(true);
    marker.setGreedyToRight(true);
    return marker;
  }

  protected void performCleanup() {
    final JSNamedElement variable = getVariable();
    // A revert happens only while the declaration can still be located through its marker.
    if (variable != null) {
      revertStateOnFailure();
    }
  }

  @Override
  protected boolean isIdentifier(final String newName, final Language language) {
    return super.isIdentifier(newName, language);
  }

  @Override
  protected void restoreState(@NotNull final JSNamedElement psiField) {

  }

  // restores the document text and selection captured before the extraction
  private void revertStateOnFailure() {
    WriteCommandAction.runWriteCommandAction(myProject, () -> {
      if (myOriginalDocumentText != null) {
        final PsiDocumentManager documentManager = PsiDocumentManager.getInstance(myProject);
        final Document document = myEditor.getDocument();
        // The whole text is replaced and the document committed so the PSI matches the restored
        // text.
        document.replaceString(0, document.getTextLength(), myOriginalDocumentText);
        documentManager.commitDocument(document);
      }
      if (myOriginalSelection != null) {
        myEditor.getSelectionModel().setSelection(myOriginalSelection.getStartOffset(), myOriginalSelection.getEndOffset());
      }
      // Clearing the expression makes getCaretOffset fall back to the base class's position.
      myExpr = null;
      myExprMarker = null;
    });
  }

  @Override
  public JSElement restoreExpression(@NotNull PsiFile containingFile, @NotNull JSNamedElement variable,
                                     @NotNull RangeMarker marker, @Nullable String exprText) {
    return null;
  }
}
