/*
 * Shared helpers for JavaScript editor tests. Most helpers load a data file named after the test
 * plus an extension from the editor test-data folder. They then type characters or run one editor
 * action and compare the document with a matching _after file. Round-trip helpers next reload the
 * _after file, apply the reverse step and expect the first file back. The myFixture editor is
 * state shared by all helpers, so each configureByFile call replaces whatever the previous step
 * left open.
 */
package com.intellij.lang.javascript;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.editorActions.CodeBlockEndAction;
import com.intellij.codeInsight.editorActions.CodeBlockStartAction;
import com.intellij.codeInsight.hint.ShowExpressionTypeHandler;
import com.intellij.codeInsight.navigation.actions.MethodDownAction;
import com.intellij.codeInsight.navigation.actions.MethodUpAction;
import com.intellij.ide.DataManager;
import com.intellij.lang.ExpressionTypeProvider;
import com.intellij.lang.javascript.documentation.JSDocumentationService;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocTagsCompletionProvider;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.EditorTestUtil;
import com.intellij.testFramework.HeavyPlatformTestCase;
import com.intellij.testFramework.utils.coroutines.CoroutinesTestUtilKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Concrete subclasses call these protected helpers from their own test methods, passing the file
 * extension and sometimes the test name.
 */
@HeavyPlatformTestCase.WrapInCommand
public abstract class JSBaseEditorTestCase extends TypeScriptNoServiceTestCase {

  /**
   * Appended to the shared JS test-data root by getTestDataPath, so every relative file name below
   * resolves inside this folder.
   */
  @NonNls public static final String BASE_PATH ="/editor/";

  @NotNull
  protected String doShowTypeExpression(final String ext) {
    // getTestName(false) keeps the first letter's case, so testFooBar with ext ".ts" loads
    // FooBar.ts.
    myFixture.configureByFile(getTestName(false) + ext);
    final String text = JSTestUtils.getExpressionTypeFromEditor(myFixture);
    return text;
  }

  @NotNull
  protected String doShowTypeAdvancedExpression(final String ext) {
    myFixture.configureByFile(getTestName(false) + ext);
    final String text = getAdvancedExpressionTypeFromEditor();
    return text;
  }

  @NotNull
  protected String getAdvancedExpressionTypeFromEditor() {
    final ShowExpressionTypeHandler handler = new ShowExpressionTypeHandler(false);
    // Maps each expression found at the caret to the provider that can describe it; the map's
    // iteration order decides the order of the joined hints.
    final Map<PsiElement, ExpressionTypeProvider> expressions = handler.getExpressions(myFixture.getFile(), myFixture.getEditor());
    // Joins every advanced hint with ", ", so two expressions described as number and Foo give
    // "number, Foo".
    final String text = StringUtil.join(expressions.entrySet(), entry -> entry.getValue().getAdvancedInformationHint(entry.getKey()), ", ");
    return text;
  }

  protected void performCopyRefAndPasteTest() {
    performCopyRefAndPasteTest("js2");
  }

  protected void performCopyRefAndPasteTest(final String ext) {
    final String testName = getTestName(false);
    // Copies the reference at the caret in the _src file before opening the target. The order
    // matters because the next configureByFile replaces the source editor. For CopyFoo with "js2",
    // the files are CopyFoo_src.js2, CopyFoo.js2 and CopyFoo_after.js2.
    myFixture.configureByFile(testName + "_src." + ext);

    EditorTestUtil.performReferenceCopy(myFixture.getEditor());

    myFixture.configureByFile(testName + "." + ext);

    EditorTestUtil.performPaste(myFixture.getEditor());
    myFixture.checkResultByFile(testName + "_after." + ext);
  }

  protected com.intellij.psi.codeStyle.CommonCodeStyleSettings getCommonJSCodeStyleSettings() {
    return CodeStyle.getSettings(getProject()).getCommonSettings(JavascriptLanguage.INSTANCE);
  }

  protected void doBlockNavigation(@NonNls String test, @NonNls String ext) {
    // Checks both directions: the end-of-block action must turn test.ext into test_after.ext, and
    // the start-of-block action on test_after.ext must give back test.ext, so the caret markers in
    // the two files have to mirror each other.
    myFixture.configureByFile(test + "." + ext);
    performEndBlockAction();
    myFixture.checkResultByFile(test + "_after." + ext);

    myFixture.configureByFile(test + "_after." + ext);
    performStartBlockAction();
    myFixture.checkResultByFile(test + "." + ext);
  }

  protected void performStartBlockAction() {
    final EditorActionHandler handler = new CodeBlockStartAction().getHandler();
    // A null caret is passed to the handler, and the data context comes from DataManager rather
    // than being built for this editor.
    handler.execute(myFixture.getEditor(), null, DataManager.getInstance().getDataContext());
  }

  protected void performEndBlockAction() {
    final EditorActionHandler handler = new CodeBlockEndAction().getHandler();
    handler.execute(myFixture.getEditor(), null, DataManager.getInstance().getDataContext());
  }

  protected void doInsertQuoteTest(@NonNls String ext, final char quote) {
    final String testName = getTestName(false);
    myFixture.configureByFile(testName + "." + ext);
    performTypingAction(quote);
    myFixture.checkResultByFile(testName + "_after." + ext);
  }

  protected void doInsertDeleteQuoteTest(@NonNls String ext, final char quoteChar) {
    final String name = getTestName(false);
    myFixture.configureByFile(name + "." + ext);
    performTypingAction(quoteChar);
    myFixture.checkResultByFile(name + "_after." + ext);

    myFixture.configureByFile(name + "_after." + ext);
    // The special character (char)0xFFFF is typed into the reloaded _after file, and the check
    // expects the original file, so this step must remove exactly what the quote insertion added.
    performTypingAction((char)0xFFFF);
    myFixture.checkResultByFile(name + "." + ext);
  }

  /**
   * Three steps on fixed file names: typing [ must give the _after file, the special character on
   * that result must restore the original, and typing ] on the _after file must give
   * InsertDeleteBracket_after2.
   */
  protected void _testInsertDeleteBracket(@NonNls String ext) {
    myFixture.configureByFile("InsertDeleteBracket." + ext);
    performTypingAction('[');
    myFixture.checkResultByFile("InsertDeleteBracket_after." + ext);

    myFixture.configureByFile("InsertDeleteBracket_after." + ext);
    performTypingAction((char)0xFFFF);
    myFixture.checkResultByFile("InsertDeleteBracket." + ext);

    myFixture.configureByFile("InsertDeleteBracket_after." + ext);
    performTypingAction(']');
    myFixture.checkResultByFile("InsertDeleteBracket_after2." + ext);
  }

  /**
   * Same three-step pattern as the bracket test, with parentheses and the InsertDeleteParenth data
   * files.
   */
  protected void _testInsertDeleteParenth(@NonNls String ext) {
    myFixture.configureByFile("InsertDeleteParenth." + ext);
    performTypingAction('(');
    myFixture.checkResultByFile("InsertDeleteParenth_after." + ext);

    myFixture.configureByFile("InsertDeleteParenth_after." + ext);
    performTypingAction((char)0xFFFF);
    myFixture.checkResultByFile("InsertDeleteParenth." + ext);

    myFixture.configureByFile("InsertDeleteParenth_after." + ext);
    performTypingAction(')');
    myFixture.checkResultByFile("InsertDeleteParenth_after2." + ext);
  }

  protected void doEnterTest() {
    // Saves every open document first, so editor contents and files on disk agree before the Enter
    // test starts.
    FileDocumentManager.getInstance().saveAllDocuments();
    doEnterTestForExtension("js");
  }

  protected void doEnterTestForExtension(@NonNls String ext) {
    final String testName = getTestName(false);
    doEnterTest(testName, ext);
  }

  protected void doEnterTest(String testName) {
    doEnterTest(testName, "js");
  }

  protected void doEnterTest(String testName, @NonNls String ext) {
    // Resets the JSDoc tags completion provider's return tag before the newline is typed through
    // doTypingTest.
    JSDocTagsCompletionProvider.clearReturnTag();
    doTypingTest(testName, ext, "\n");
  }

  protected void configureNonDefaultIndent(int normalIndent, int contIndent) {
    final CodeStyleSettings jsCustomSettings = CodeStyleSettingsManager.getSettings(getProject());
    final CommonCodeStyleSettings jsSettings = jsCustomSettings.getCommonSettings(JavascriptLanguage.INSTANCE);
    final CommonCodeStyleSettings.IndentOptions indentOptions = jsSettings.getIndentOptions();

    // Fails when the JavaScript common settings carry no indent options.
    assert indentOptions != null;
    int oldNormalIndent = indentOptions.INDENT_SIZE;
    int oldContIndent = indentOptions.CONTINUATION_INDENT_SIZE;
    // The old sizes were read first, so the disposable below can put them back when the test root
    // is disposed and later tests see the original indents.
    indentOptions.INDENT_SIZE = normalIndent;
    indentOptions.CONTINUATION_INDENT_SIZE = contIndent;
    Disposer.register(getTestRootDisposable(), new Disposable() {
      @Override
      public void dispose() {
        indentOptions.CONTINUATION_INDENT_SIZE = oldContIndent;
        indentOptions.INDENT_SIZE = oldNormalIndent;
      }
    });
  }

  protected void doFormatterTest(@NonNls String ext) {
    final String testName = getTestName(false);
    myFixture.configureByFile(testName + "." + ext);

    // Reformatting edits the PSI and document, so it runs inside a write command action before the
    // result is compared.
    WriteCommandAction.runWriteCommandAction(getProject(), () -> CodeStyleManager.getInstance(getProject()).reformat(myFixture.getFile()));
    myFixture.checkResultByFile(testName + "_after." + ext);
  }

  protected void doSmartEnterTest(String s, @NonNls String ext) {
    myFixture.configureByFile(s + "." + ext);
    // Smart-enter variant: types (char)0xFFFE instead of a printable key, and s names both the
    // input and the _after file.
    performTypingAction((char)0xFFFE);
    myFixture.checkResultByFile(s + "_after." + ext);
  }

  protected void _testInsertBraceOnEnter(String n, @NonNls String ext) {
    // n selects the data variant; for example, n "2" with ext "js" reads InsertBraceOnEnter2.js
    // and compares it with InsertBraceOnEnter2_after.js.
    myFixture.configureByFile("InsertBraceOnEnter" + n + "." + ext);
    performTypingAction('\n');
    myFixture.checkResultByFile("InsertBraceOnEnter" + n + "_after." + ext);
  }

  protected void performTypingAction(final char c) {
    // Every typing helper here goes through this method, so special characters reach
    // EditorTestUtil unchanged.
    EditorTestUtil.performTypingAction(myFixture.getEditor(), c);
  }

  @Override
  protected String getTestDataPath() {
    return JSTestUtils.getTestDataPath() + BASE_PATH;
  }

  protected void doTypingTest(@NonNls String ext, @NonNls String text) {
    doTypingTest(getTestName(false), ext, text);
  }

  protected void doTypingTest(String testName, @NonNls String ext, @NonNls String text) {
    myFixture.configureByFile(testName + "." + ext);
    // Types text one character at a time, so "ab\n" fires three separate typing actions, and each
    // sees the document the previous one left.
    for (int i = 0; i < text.length(); i++) {
      performTypingAction(text.charAt(i));
    }

    // Blocks until coroutines on the documentation service's scope finish, so work launched by the
    // typing lands before the _after comparison.
    CoroutinesTestUtilKt.waitCoroutinesBlocking(ApplicationManager.getApplication().getService(JSDocumentationService.class).getCs());
    myFixture.checkResultByFile(testName + "_after." + ext);
  }

  protected void performMoveStatementUpAction() {
    final EditorActionManager editorActionManager = EditorActionManager.getInstance();
    // Looks up the handler registered under the MoveStatementUp id; the down variant below differs
    // only in the id.
    final EditorActionHandler handler = editorActionManager.getActionHandler("MoveStatementUp");
    handler.execute(myFixture.getEditor(), null, DataManager.getInstance().getDataContext());
  }

  protected void performMoveStatementDownAction() {
    final EditorActionManager editorActionManager = EditorActionManager.getInstance();
    final EditorActionHandler handler = editorActionManager.getActionHandler("MoveStatementDown");
    handler.execute(myFixture.getEditor(), null, DataManager.getInstance().getDataContext());
  }

  protected void doTestNextPrevMethod() {
    // Reads position markers from the document already open in the editor. Keys are offsets in
    // insertion order, and the caller must configure the file before calling.
    final LinkedHashMap<Integer, String> positions = JSTestUtils.extractPositionMarkers(getProject(), myFixture.getEditor().getDocument());
    List<Integer> positionsList = new ArrayList<>(positions.keySet());
    doTestNextPrevMethodImpl(true, positionsList);
    // Going up starts from the last marker, so that marker is dropped and the rest are visited in
    // reverse. Markers at 10, 40 and 90 are expected as 10, 40, 90 going down and as 40, 10 going
    // up.
    positionsList.remove(positionsList.size() - 1);
    doTestNextPrevMethodImpl(false, positionsList);
  }

  private void doTestNextPrevMethodImpl(boolean next, List<Integer> positionsList) {
    // Copies the list so that reversing it leaves the caller's list untouched.
    positionsList = new ArrayList<>(positionsList);
    if (!next) {
      Collections.reverse(positionsList);
    }

    final AnAction nextPrevAction = next ? new MethodDownAction() : new MethodUpAction();
    for (Integer expected : positionsList) {
      runAction(nextPrevAction);
      assertCaret(expected);
    }

    // After the last marker, one more run of the action must leave the caret where it is, so the
    // action has to stop at the end.
    int current = myFixture.getEditor().getCaretModel().getOffset();
    runAction(nextPrevAction);
    assertCaret(current);
  }

  private void assertCaret(Integer expected) {
    // The expected offset is turned into a 1-based line:column only for the failure message, while
    // the assertion compares raw offsets. Offset 25 on line index 2, which starts at 20, reports
    // 3:6.
    final int expectedLine = myFixture.getEditor().getDocument().getLineNumber(expected);
    final int expectedColumn = expected - myFixture.getEditor().getDocument().getLineStartOffset(expectedLine);

    final CaretModel c = myFixture.getEditor().getCaretModel();

    final int resultingLine = c.getLogicalPosition().line + 1;
    final int resultingColumn = c.getLogicalPosition().column + 1;
    assertEquals("Wrong caret position: expected " + (expectedLine + 1) + ":" + (expectedColumn + 1) + " but was " +
                 resultingLine + ":" + resultingColumn,
                 expected.intValue(), c.getOffset());
  }

  protected void performSyntaxSelectionAction() {
    EditorTestUtil.executeAction(myFixture.getEditor(), "EditorSelectWord");
  }

  protected static void runAction(final AnAction nextPrevAction) {
    // The event wraps the action with no input event, an empty place string and a data context
    // fetched synchronously from the focused component.
    final AnActionEvent e = AnActionEvent.createFromAnAction(
      nextPrevAction, null, "", DataManager.getInstance().getDataContextFromFocus().getResultSync()
    );
    nextPrevAction.actionPerformed(e);
  }

  protected void doReparseTest() {
    // Both calls are captured before editing so the checks below can confirm that the same PSI
    // objects survive the reparse; the data file must contain both texts.
    JSCallExpression beforeExpression = JSTestUtils.findElementByText(myFixture, "console.log('before')", JSCallExpression.class);
    JSCallExpression afterExpression = JSTestUtils.findElementByText(myFixture, "console.log('after')", JSCallExpression.class);

    myFixture.type('1');
    // Commits so the PSI reflects the typed '1' before error elements and element validity are
    // checked.
    PsiDocumentManager.getInstance(getProject()).commitAllDocuments();

    assertFalse(PsiTreeUtil.hasErrorElements(myFixture.getFile()));
    assertTrue(beforeExpression.isValid());
    assertTrue(afterExpression.isValid());

    // The special character typed here must leave the file free of error elements, and both
    // captured calls must stay valid after the second commit.
    performTypingAction((char)0xFFFF);
    PsiDocumentManager.getInstance(getProject()).commitAllDocuments();

    assertFalse(PsiTreeUtil.hasErrorElements(myFixture.getFile()));
    assertTrue(beforeExpression.isValid());
    assertTrue(afterExpression.isValid());
  }

}
