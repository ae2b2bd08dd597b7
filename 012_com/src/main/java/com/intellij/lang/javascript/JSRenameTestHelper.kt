/*
 * Runs JavaScript rename refactoring tests on a CodeInsightTestFixture and compares the renamed
 * files with their "_after" counterparts. Implementers supply the test name, extension, fixture,
 * disposable and target element, and the default methods do the rest. doTest takes one of two
 * paths: a handler-based rename, or an inplace rename that is checked, undone and then repeated
 * through the dialog processor, so both must produce the same expected file. Test dialog answers
 * are installed globally through TestDialogManager and reset to DEFAULT when testRootDisposable is
 * disposed.
 */
package com.intellij.lang.javascript

import com.intellij.lang.javascript.JSAbstractRenameTest.Parameters
import com.intellij.lang.javascript.refactoring.JSDefaultRenameProcessor
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TestDialog
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.util.PsiEditorUtil
import com.intellij.refactoring.BaseRefactoringProcessor
import com.intellij.refactoring.rename.PsiElementRenameHandler
import com.intellij.refactoring.rename.RenameHandlerRegistry
import com.intellij.refactoring.rename.RenameUtil
import com.intellij.refactoring.rename.inplace.RenameChooser
import com.intellij.refactoring.rename.inplace.VariableInplaceRenameHandler
import com.intellij.refactoring.util.CommonRefactoringUtil
import com.intellij.testFramework.TestModeFlags
import com.intellij.testFramework.fixtures.CodeInsightTestFixture
import com.intellij.testFramework.fixtures.CodeInsightTestUtil
import junit.framework.TestCase
import java.util.function.Consumer

interface JSRenameTestHelper {

  val testName: String
  val extension: String
  val fixture: CodeInsightTestFixture
  val project: Project
    get() = fixture.project

  val testRootDisposable: Disposable

  val targetElement: PsiElement

  /**
   * Finds every usage of targetElement and keeps only the references; usages that have no
   * reference are dropped.
   */
  fun findRenamedRefsToReferencedElementAtCaret(): List<PsiReference> {
    return fixture.findUsages(targetElement).mapNotNull { it.reference }
  }

  /**
   * With testName "foo" and extension "js", this builds Parameters for "foo.js".
   */
  fun defaultParameters() = Parameters(testName + "." + extension)

  fun defaultTestForFilesAndCheckAfter(directoryName: String,
                                       fileNamePrefix: String,
                                       count: Int,
                                       onlyFirstAndLast: Boolean,
                                       ext: String,
                                       configureParameters: Consumer<in Parameters>) {
    // With count 3, prefix "a" and ext "ts", this gives "a.ts", "a_2.ts" and "a_3.ts". Only the
    // first file has no index suffix. directoryName is joined with no separator, so it must carry
    // its own trailing slash.
    val actualFiles: List<String> = (1..count).map { index: Int ->
      directoryName + fileNamePrefix + (if (index == 1) "" else "_$index") + "." + ext
    }
    val parameters =
      defaultParameters()
        .withName("newName")
        .withFiles(*actualFiles.toTypedArray())
        .searchInCommentsAndStrings(false)
    // The consumer runs after the defaults, so it can override the new name, the files or the
    // search flag.
    configureParameters.accept(parameters)

    doTest(parameters)

    // doTest already checks the first file. With onlyFirstAndLast, only index count is checked
    // here; otherwise indices 2..count are checked, which is an empty range when count is 1.
    for (index in if (onlyFirstAndLast) {
      count..count
    }
    else {
      2..count
    }) {
      // Expected files use the index before "_after", for example "a_2_after.ts".
      val afterFileName = directoryName + fileNamePrefix + "_" + index + "_after." + ext
      val fileName = fileNamePrefix + "_" + index + "." + ext
      checkResultByFile(directoryName + fileName, afterFileName)
    }
  }

  fun checkResultByFile(actualFile: String, expectedTestFile: String) {
    fixture.checkResultByFile(actualFile, expectedTestFile, false)
  }

  fun doTest(parameters: Parameters) {
    // The first name is the main file with the caret. An empty file list fails here with an index
    // error.
    val fileName = parameters.myFileNames[0]
    //files which we have to verify
    val additionalFileNames = parameters.myFileNames.drop(1)
    // When no after name is given, it is derived from the file name, for example "foo.js" becomes
    // "foo_after.js".
    val fileNameAfter = parameters.myFileNameAfter ?: generateAfterName(fileName)
    if (parameters.myRenameUsingHandler) {
      setupShorthandPropertyHandler(parameters.myShorthandPropertyHandler)
      // The main file stays first, so it is the one opened in the editor. The extra files follow
      // in reverse order.
      val fileNames = listOf(fileName) + additionalFileNames.reversed()
      fixture.configureByFiles(*fileNames.toTypedArray())
      fixture.testRenameUsingHandler(fileNameAfter, parameters.myNewName)
    }
    else {
      fixture.configureByFiles(*parameters.myFileNames)
      // Any RefactoringErrorHintException from the inplace or dialog rename is rethrown as an
      // AssertionError with the cause kept, so the test fails instead of erroring.
      try {
        doTestWithInplaceAndDialogRename(parameters, fileNameAfter)
      }
      catch (e: CommonRefactoringUtil.RefactoringErrorHintException) {
        throw AssertionError("Failed to perform inplace rename", e)
      }
    }
    // Additional files are compared with generated "_after" names on both paths.
    if (parameters.myCheckAdditionalFiles){
      for (additionalFileName in additionalFileNames) {
        fixture.checkResultByFile(additionalFileName, generateAfterName(additionalFileName), false)
      }
    }
  }

  private fun generateAfterName(fileName: String) =
    FileUtilRt.getNameWithoutExtension(fileName) + "_after." + FileUtilRt.getExtension(fileName)

  private fun setupShorthandPropertyHandler(handler: Parameters.ShorthandPropertyRenameOption?) {
    if (handler != null) {
      // The dialog setting is global, so this asserts that no other test dialog is already
      // installed. The disposer then restores DEFAULT.
      TestCase.assertEquals("Test dialog handler is already changed", TestDialog.DEFAULT, TestDialogManager.getTestImplementation())

      TestDialogManager.setTestDialog(ShorthandPropertyHandlerDialog(handler))
      Disposer.register(testRootDisposable, Disposable {
        TestDialogManager.setTestDialog(TestDialog.DEFAULT)
      })
    }
  }

  fun doTestWithInplaceAndDialogRename(parameters: Parameters, fileNameAfter: String) {
    // Every open editor's text and the caret offset are snapshotted so that an inplace rename can
    // be undone before the dialog rename runs.
    val textBefore = EditorFactory.getInstance()
      .getAllEditors()
      .associateWith { it.document.text }
    val caretBefore = fixture.getEditor().caretModel.offset


    val performedInplaceRename = run {
      val context = getEditorDataContext()
      val renameHandler = RenameHandlerRegistry.getInstance().getRenameHandler(context)
      val inplaceHandler = renameHandler as? VariableInplaceRenameHandler
      // && short-circuits, so tryPerformInplaceRename runs only when the registry picked a
      // VariableInplaceRenameHandler that is available in this context.
      inplaceHandler != null && inplaceHandler.isAvailableOnDataContext(context) && tryPerformInplaceRename(inplaceHandler, parameters)
    }

    if (!performedInplaceRename && parameters.myMode == Parameters.Mode.AssertInplace) {
      TestCase.fail("Expected inplace rename to be available")
    }

    if (performedInplaceRename && parameters.myMode == Parameters.Mode.AssertNotInplace) {
      TestCase.fail("Expected inplace rename not available")
    }

    // When myCheckResult is false, only the mode assertions apply and no dialog rename is done.
    if (!parameters.myCheckResult) {
      return
    }

    if (performedInplaceRename) {
      fixture.checkResultByFile(fileNameAfter)
      // Restoring the text is needed because the dialog rename must start from the original files
      // to reach the same after file.
      revertChangesAfterInplace(textBefore, caretBefore)
    }
    performDialogRename(parameters)
    fixture.checkResultByFile(fileNameAfter)
  }

  private fun getEditorDataContext(): DataContext {
    return (fixture.getEditor() as EditorEx).getDataContext()
  }

  private fun tryPerformInplaceRename(handler: VariableInplaceRenameHandler, parameters: Parameters): Boolean {
    val editorDataContext = (fixture.editor as EditorEx).dataContext
    val newName = parameters.myNewName
    // This throws if the context has no element. An invalid new name raises
    // ConflictsInTestsException before any edit is made.
    val element = PsiElementRenameHandler.getElement(editorDataContext)!!
    validateName(element, newName)
    setupSubstitute(parameters.mySubstituteElement)
    // During the inplace rename, CHOOSE_ALL_OCCURRENCES_IN_TEST is set to
    // mySearchInCommentsAndStrings.
    val completed = TestModeFlags.runWithFlag(RenameChooser.CHOOSE_ALL_OCCURRENCES_IN_TEST, parameters.mySearchInCommentsAndStrings) {
      val elementAtCaret = fixture.elementAtCaret!!
      val editorForElement = PsiEditorUtil.findEditor(elementAtCaret)!!
      CodeInsightTestUtil.tryInlineRename(handler, newName, editorForElement, elementAtCaret)
    }
    return completed!!
  }

  private fun validateName(element: PsiElement, name: String) {
    if (!RenameUtil.isValidName(project, element, name)) {
      throw BaseRefactoringProcessor.ConflictsInTestsException(listOf("Expected new name to be valid : $name"))
    }
  }

  private fun revertChangesAfterInplace(textBefore: Map<Editor, String>, caretBefore: Int) {
    // Each snapshotted document is replaced in full inside one write command. Documents are then
    // committed so PSI matches the text before the caret is moved.
    WriteCommandAction.runWriteCommandAction(project) {
      for (editor in textBefore.keys) {
        editor.document.replaceString(0, editor.document.textLength, textBefore[editor]!!)
      }
    }
    PsiDocumentManager.getInstance(project).commitAllDocuments()
    // Only the fixture editor's caret is restored; other editors keep their current carets.
    fixture.getEditor().caretModel.moveToOffset(caretBefore)
  }

  fun performDialogRename(parameters: Parameters) {
    val editorDataContext: DataContext = getEditorDataContext()
    val settings = fixture.getEditor().settings
    val file = fixture.file
    val processor = JSDefaultRenameProcessor()
    // The inplace setting and the processor's search flags are saved here and restored in finally,
    // even if the rename throws.
    val oldInplaceEnabled = settings.isVariableInplaceRenameEnabled
    val oldText: Boolean = processor.isToSearchForTextOccurrences(file)
    val oldComments: Boolean = processor.isToSearchInComments(file)
    processor.setToSearchForTextOccurrences(file, parameters.mySearchForTextOccurrences)
    processor.setToSearchInComments(file, parameters.mySearchInCommentsAndStrings)
    // Inplace rename is turned off so the handler goes through the dialog path.
    settings.isVariableInplaceRenameEnabled = false
    try {
      setupSubstitute(parameters.mySubstituteElement)
      val handler = RenameHandlerRegistry.getInstance().getRenameHandler(editorDataContext)
      if (handler != null) {
        fixture.renameElementAtCaretUsingHandler(parameters.myNewName)
      }
      else {
        // When no handler is found for the context, targetElement is renamed directly.
        fixture.renameElement(targetElement, parameters.myNewName)
      }
    }
    finally {
      settings.isVariableInplaceRenameEnabled = oldInplaceEnabled
      processor.setToSearchInComments(file, oldComments)
      processor.setToSearchForTextOccurrences(file, oldText)
    }
  }

  private fun setupSubstitute(substituteElement: Boolean) {
    // true answers OK and false answers NO to the substitution dialog. Each call registers its own
    // reset to DEFAULT on testRootDisposable.
    TestDialogManager.setTestDialog(if (substituteElement) TestDialog.OK else TestDialog.NO)
    Disposer.register(testRootDisposable) {
      TestDialogManager.setTestDialog(TestDialog.DEFAULT)
    }
  }


}
