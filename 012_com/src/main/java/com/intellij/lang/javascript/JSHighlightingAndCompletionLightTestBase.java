/*
 * Adds code completion to the highlighting tests. After the files are highlighted and checked,
 * basic completion runs at the caret a given number of times and an item may be selected according
 * to test method options. If an after file exists, its highlighting is then checked. setUp turns
 * on the "ast.loading.filter" registry value for the test and stops the fixture caring about
 * injections. Helpers build the file name lists, including mixed JS/TS sets whose last file uses a
 * different extension.
 */
package com.intellij.lang.javascript;

import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.lang.reflect.Method;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSHighlightingAndCompletionLightTestBase extends JSDaemonAnalyzerLightTestCase {

  protected LookupElement[] defaultHighlightingAndCompletionTest() {
    return doTestFor(getTestName(false) + "." + getExtension());
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    Registry.get("ast.loading.filter").setValue(true, getTestRootDisposable());
    myFixture.setCaresAboutInjection(false);
  }

  protected LookupElement[] defaultHighlightingAndCompletionTest(int fileCount) {
    // Same naming as getFileNamesForNFiles, e.g. fileCount 3 gives Foo.js, Foo_2.js, Foo_3.js.
    String[] paths = IntStream.rangeClosed(1, fileCount)
      .mapToObj(index -> getTestName(false) + (index == 1 ? "" : "_" + index) + "." + getExtension())
      .toArray(String[]::new);
    return doTestFor(paths);
  }

  protected LookupElement[] defaultHighlightingAndCompletionTestForTwoFiles() {
    return doTestFor(getTestName(false) + "." + getExtension(), getTestName(false) + "_2" + "." + getExtension());
  }

  protected LookupElement[] defaultJSTSTest(final String firstExtensions, final String lastExtension) {
    return defaultJSTSTest(firstExtensions, lastExtension, 2);
  }

  protected LookupElement[] defaultJSTSTest(final String firstExtensions, final String lastExtension, int fileCount) {
    String name = getTestName(false);
    Ref<LookupElement[]> lookupRef = Ref.create();
    String[] paths = getNames(firstExtensions, lastExtension, fileCount, name);
    lookupRef.set(doTestFor(paths));
    return lookupRef.get();
  }

  protected void defaultHighlightJSTSTest(String firstExtensions, String lastExtension, int fileCount) {
    String name = getTestName(false);
    String[] paths = getNames(firstExtensions, lastExtension, fileCount, name);
    doTestFor(true, paths);
  }

  @SuppressWarnings("SameParameterValue")
  private static String @NotNull [] getNames(String firstExtensions, String lastExtension, int fileCount, String name) {
    return IntStream.range(0, fileCount).mapToObj(el -> {
      if (el == 0) return name + "." + firstExtensions;
      String index = String.valueOf(el + 1);
      String extension = el + 1 == fileCount ? lastExtension : firstExtensions;
      return name + "_" + index + "." + extension;
    }).toArray(String[]::new);
  }

  protected LookupElement[] doTestFor(String ... paths) {
    return doTestFor(1, paths);
  }


  /**
   * Highlighting is checked before completion, so the checked markup describes the file before any
   * item is inserted. callCount is passed as the completion invocation count.
   */
  protected LookupElement[] doTestFor(int callCount, String ... paths) {
    doTestFor(true, paths);
    LookupElement[] result = getLookupItems(callCount);

    selectItemInCompletionList();
    VirtualFile after = LocalFileSystem.getInstance().findFileByPath(getDefaultAfterPath());

    // A null result means no lookup list was left open, which is taken to require an after file.
    // An empty list, or any result when an after file exists, leads to checking the after
    // highlighting. A non-empty list with no after file skips that check.
    if (result == null || result.length == 0 || after != null) {
      if (result == null) {
        assertNotNull(getDefaultAfterPath() + " not found", after);
      }
      if (after != null) {
        checkAfterHighlighting();
      }
    }

    return result;
  }

  protected void selectItemInCompletionList() {
    // The item to pick is taken from options on the test method itself.
    Method m = JSTestUtils.getTestMethod(getClass(), getTestName(false));
    BaseJSCompletionTestCase.selectItemInCompletionList(m, myFixture);
  }

  protected LookupElement @Nullable [] getLookupItems() {
    return getLookupItems(1);
  }

  protected LookupElement @Nullable [] getLookupItems(final int count, boolean smartCompletion) {
    return myFixture.complete(smartCompletion ? CompletionType.SMART : CompletionType.BASIC, count);
  }

  protected LookupElement @Nullable [] getLookupItems(int callCount) {
    return myFixture.complete(CompletionType.BASIC, callCount);
  }

  protected LookupElement @Nullable [] completeAndCheckHighlighting(String... paths) {
    configureAndOpenEditor(paths);
    LookupElement[] result = myFixture.complete(CompletionType.BASIC);
    // The first item is selected only when a lookup list is shown; the highlighting is then
    // checked against whatever text the editor holds.
    if (result != null) {
      BaseJSCompletionTestCase.selectItemInCompletionList(myFixture, 0);
    }
    checkHighlightingByText(myFixture, myFixture.getEditor().getDocument().getText(), true);
    return result;
  }

}
