/*
 * Base for extract-function refactoring tests. It loads `<fileName>.<ext>`, gets settings from a
 * supplier and runs the handler with a synchronous scope selector that picks one of the offered
 * introduction scopes. If an inplace template starts, it types the method name and completes the
 * template. It then compares the result with `<fileNameAfter>_after.<ext>`. The doTest variants
 * pick the scope that matches the selection start, and doTestForScopeCount repeats the test once
 * for each offered scope.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.codeInsight.template.impl.TemplateManagerImpl;
import com.intellij.codeInsight.template.impl.TemplateState;
import com.intellij.lang.javascript.TypeScriptNoServiceTestCase;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.refactoring.JSScopeSelectionUI;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

public abstract class JSExtractFunctionBaseTest extends TypeScriptNoServiceTestCase {
  /**
   * Hook that subclasses can override to use another handler. It receives the selector that was
   * already wrapped for synchronous test use.
   */
  protected JSExtractFunctionHandler createMockHandler(final JSScopeSelectionUI<JSExtractFunctionHandler.IntroductionScope> scopeSelector) {
    return new JSExtractFunctionHandler(scopeSelector);
  }

  /**
   * When a subclass returns true, a run where the handler starts no inplace template fails. With
   * false, a run without a template is accepted.
   */
  protected boolean assertInplace() {
    return false;
  }

  protected void doTestWithScopeSelection(Function<? super List<JSExtractFunctionHandler.IntroductionScope>, ? extends JSExtractFunctionHandler.IntroductionScope> scopeSelector,
                                          String extension) {
    final JSAttributeList.AccessType accessType = JSAttributeList.AccessType.PUBLIC;

    // Default settings: the function is named "created", declared as a plain function with public
    // access, and both the input file and the expected file use the test name.
    doTestWithScopeSelection(() -> new DefaultJSExtractFunctionSettings(
                               "created", false, null, FunctionDeclarationType.FUNCTION, accessType, null, null, false),
                             scopeSelector, getTestName(false), getTestName(false), extension);
  }

  protected void doTestWithScopeSelection(Supplier<? extends DefaultJSExtractFunctionSettings> extractFunctionSettingsProducer,
                                          Function<? super List<JSExtractFunctionHandler.IntroductionScope>, ? extends JSExtractFunctionHandler.IntroductionScope> scopeSelector,
                                          String extension) {
    doTestWithScopeSelection(extractFunctionSettingsProducer, scopeSelector, getTestName(false), getTestName(false), extension);
  }

  protected void doTest(String varName, String ext) {
    doTest(() -> new DefaultJSExtractFunctionSettings(
             varName, false, null, FunctionDeclarationType.FUNCTION, JSAttributeList.AccessType.PUBLIC, null, null, false),
           ext);
  }

  protected void doTest(Supplier<? extends DefaultJSExtractFunctionSettings> extractFunctionSettingsProducer, String ext) {
    final String fileName = getTestName(false);
    doTest(extractFunctionSettingsProducer, fileName, fileName, ext);
  }

  protected void doTest(Supplier<? extends DefaultJSExtractFunctionSettings> extractFunctionSettingsProducer,
                        final String fileName,
                        final String fileNameAfter,
                        String ext) {
    // The selector computes the base scope at the selection start with a separate handler and
    // returns the offered scope whose parent is the same object (reference comparison). If none
    // matches, it falls back to the first offered scope, which is null when the list is empty.
    doTestWithScopeSelection(extractFunctionSettingsProducer, scopes -> {
      final Editor injectedEditor = myFixture.getEditor();
      final int start = injectedEditor.getSelectionModel().getSelectionStart();
      final PsiFile file = PsiDocumentManager.getInstance(injectedEditor.getProject()).getPsiFile(injectedEditor.getDocument());
      final JSExtractFunctionHandler.IntroductionScope base = new JSExtractFunctionHandler().findBase(file.findElementAt(start), false);
      final JSExtractFunctionHandler.IntroductionScope scope =
        ContainerUtil.find(scopes, candidate -> candidate.parent == base.parent);
      if (scope != null) return scope;

      return ContainerUtil.getFirstItem(scopes);
    }, fileName, fileNameAfter, ext);
  }

  protected void doCommonTest(final DefaultJSExtractFunctionSettings settings, String ext) {
    final String fileName = getTestName(false);
    // For a test Foo with an arrow-function declaration, the input is Foo.ext and the expected
    // file is Foo_arrow_after.ext. Any other declaration type expects Foo_after.ext.
    final String fileNameAfter = fileName + (settings.getDeclarationType() == FunctionDeclarationType.ARROW_FUNCTION
                                             ? "_arrow" : "");
    doTest(() -> settings, fileName, fileNameAfter, ext);
  }

  protected void doTestWithScopeSelection(Supplier<? extends DefaultJSExtractFunctionSettings> extractFunctionSettingsProducer,
                                          Function<? super List<JSExtractFunctionHandler.IntroductionScope>, ? extends JSExtractFunctionHandler.IntroductionScope> scopeSelector,
                                          String fileName,
                                          String fileNameAfter,
                                          String ext) {
    myFixture.configureByFile(fileName + "." + ext);
    // Template test mode is tied to the test's root disposable, so a template the handler starts
    // stays active here and this method can drive it.
    TemplateManagerImpl.setTemplateTesting(getTestRootDisposable());
    // The supplier is called only after the file is configured, so it can read fixture state.
    final DefaultJSExtractFunctionSettings settings = extractFunctionSettingsProducer.get();
    createMockHandler(JSScopeSelectionUI.syncTestScopeSelector(scopeSelector)).invokeWithSettings(myFixture.getEditor(), myFixture.getFile(), settings);

    TemplateState state = TemplateManagerImpl.getTemplateState(myFixture.getEditor());
    if (state == null) {
      if (assertInplace()) {
        fail("Inplace template was not started");
      }
    } else {
      // Typing goes into the active template field, so the extracted function gets the name from
      // the settings.
      myFixture.type(settings.getMethodName());
    }

    // The state is read again because typing may have ended the template. Any template still open
    // is moved to its end before the result check.
    state = TemplateManagerImpl.getTemplateState(myFixture.getEditor());
    if (state != null) {
      state.gotoEnd(false);
    }

    myFixture.checkResultByFile(fileNameAfter + "_after." + ext);
  }

  protected static void assertFails(Runnable r) {
    assertFails(r, null);
  }

  /**
   * Passes only when the runnable throws RefactoringErrorHintException. The message is compared
   * only when one is given. Other exceptions propagate. If the runnable returns normally, the
   * resulting AssertionError is not caught by this handler and fails the test.
   */
  protected static void assertFails(Runnable r, @Nullable String errorMessage) {
    try {
      r.run();
      fail("Refactoring should not be performed");
    } catch (CommonRefactoringUtil.RefactoringErrorHintException e) {
      if (errorMessage != null) {
        Assert.assertEquals(e.getMessage(), errorMessage);
      }
    }
  }

  /**
   * Runs the test count times, choosing the n-th offered scope on run n. For count 2 and test Foo,
   * run 1 expects Foo_scope1_after.ext and run 2 expects Foo_scope2_after.ext. Each run also
   * asserts that exactly count scopes were offered.
   */
  protected void doTestForScopeCount(String ext, final int count) {
    final String fileName = getTestName(false);
    for (int scopeNumber = 1; scopeNumber <= count; scopeNumber++) {
      Ref<JSExtractFunctionHandler.IntroductionScope> currentScope = new Ref<>();
      try {
        final int finalScopeNumber = scopeNumber;
        doTestWithScopeSelection(() -> new DefaultJSExtractFunctionSettings(
                                   "created", false, null, FunctionDeclarationType.FUNCTION, JSAttributeList.AccessType.PUBLIC, null,
                                   null, false), scopes -> {
          assertEquals(scopes.size(), count);
          JSExtractFunctionHandler.IntroductionScope scope = scopes.get(finalScopeNumber - 1);
          currentScope.set(scope);
          return scope;
        }, fileName, fileName + "_scope" + finalScopeNumber, ext);
        // Reloads the document from its file so the next scope run does not start from the text
        // this run edited.
        FileDocumentManager.getInstance().reloadFromDisk(myFixture.getEditor().getDocument());
      }
      catch (Exception e) {
        String scope = currentScope.get() == null? "<null>" : currentScope.get().presentation;
        fail("Test with scope " + scope + "(" + scopeNumber + ") failed with exception " + ExceptionUtil.getThrowableText(e));
      }
    }
  }

  /**
   * Test-data subpath for extract-function tests, shared with subclasses.
   */
  protected static String BASE_PATH = "/refactoring/extractFunction/";
}
