/*
 * Base class for JavaScript rename tests that describe each case with a fluent Parameters object
 * and hand all work to a JSRenameTestHelper. Entry points differ only in how much they prefill.
 * Most build Parameters from helper().defaultParameters(), and the defaultTestFor... overloads
 * narrow step by step into helper().defaultTestForFilesAndCheckAfter. Each helper() call creates a
 * new helper whose getters read this test's fixture, caret target, extension and test name when
 * they are called. Because of that, overriding findTarget or getExtension here changes what the
 * helper sees.
 */
package com.intellij.lang.javascript;

import com.intellij.openapi.Disposable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.testFramework.fixtures.CodeInsightTestFixture;
import com.intellij.usageView.UsageInfo;

import java.util.Collection;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSAbstractRenameTest extends TypeScriptNoServiceTestCase {
  /**
   * Mutable option bag; every setter returns this, so options chain and the last call wins when
   * two setters touch the same field.
   */
  public static class Parameters {
    public enum Mode {
      Default, AssertInplace, AssertNotInplace
    }

    public enum ShorthandPropertyRenameOption {
      VALUE,
      PROPERTY,
      BOTH
    }

    public String myNewName = "newName";
    public String[] myFileNames;
    public boolean mySubstituteElement = true;
    public boolean mySearchInCommentsAndStrings = true;
    public boolean mySearchForTextOccurrences = false;
    /**
     * Stays null unless assertInplace or assertNotInplace is called.
     */
    public Mode myMode;
    public boolean myCheckResult = true;
    public boolean myCheckAdditionalFiles = false;
    public @Nullable String myFileNameAfter = null;
    public boolean myRenameUsingHandler = false;
    /**
     * Null until one of the setRenameProperty... methods picks which side of a shorthand property
     * is renamed.
     */
    public @Nullable ShorthandPropertyRenameOption myShorthandPropertyHandler;

    /**
     * Keeps the varargs array as given, so passing no names leaves an empty array rather than
     * null.
     */
    public Parameters(String... fileNames) {
      myFileNames = fileNames;
    }

    public Parameters withName(String newName) {
      myNewName = newName;
      return this;
    }

    /**
     * Replaces the whole file list instead of appending to it.
     */
    public Parameters withFiles(String... fileNames) {
      myFileNames = fileNames;
      return this;
    }

    public Parameters withFileNameAfter(String fileNameAfter) {
      myFileNameAfter = fileNameAfter;
      return this;
    }

    public Parameters substitute(boolean substituteElement) {
      mySubstituteElement = substituteElement;
      return this;
    }

    public Parameters setRenamePropertyName() {
      myShorthandPropertyHandler = ShorthandPropertyRenameOption.PROPERTY;
      return this;
    }


    public Parameters setRenamePropertyValue() {
      myShorthandPropertyHandler = ShorthandPropertyRenameOption.VALUE;
      return this;
    }


    public Parameters setRenamePropertyBoth() {
      myShorthandPropertyHandler = ShorthandPropertyRenameOption.BOTH;
      return this;
    }

    public Parameters searchInCommentsAndStrings(boolean searchInCommentsAndStrings) {
      mySearchInCommentsAndStrings = searchInCommentsAndStrings;
      return this;
    }

    public Parameters searchForTextOccurrences(boolean searchForTextOccurrences) {
      mySearchForTextOccurrences = searchForTextOccurrences;
      return this;
    }

    public Parameters assertInplace() {
      myMode = Mode.AssertInplace;
      return this;
    }

    public Parameters assertNotInplace() {
      myMode = Mode.AssertNotInplace;
      return this;
    }

    public Parameters skipCheckingResult() {
      myCheckResult = false;
      return this;
    }

    public Parameters checkAdditionalFiles() {
      myCheckAdditionalFiles = true;
      return this;
    }

    public Parameters useHandler() {
      myRenameUsingHandler = true;
      return this;
    }
  }

  /**
   * Both slashes are needed because it is concatenated directly after
   * JSTestUtils.getTestDataPath() and before file names.
   */
  public static final String BASE_PATH = "/rename/";

  @Override
  protected String getTestDataPath() {
    return JSTestUtils.getTestDataPath() + BASE_PATH;
  }

  protected void defaultTestForTwoFiles() {
    defaultTestForFilesAndCheckFirstAndLastFileAfter(2);
  }

  protected void defaultTestForFilesAndCheckFirstAndLastFileAfter(final int count) {
    // A no-op consumer keeps the helper's default Parameters unchanged.
    defaultTestForFilesAndCheckFirstAndLastFileAfter(count, parameters -> {});
  }

  protected void defaultTestForFilesAndCheckFirstAndLastFileAfter(final int count,
                                                                  Consumer<? super Parameters> configureParameters) {
    // An empty directory name and the test name without its "test" prefix become the file prefix;
    // the last overload then checks only the first and last files.
    defaultTestForFilesAndCheckFirstAndLastFileAfter("", getTestName(false), count,
                                                     configureParameters);
  }

  protected void defaultTestForFilesAndCheckFirstAndLastFileAfter(final String directoryName,
                                                                  final String fileNamePrefix,
                                                                  final int count,
                                                                  Consumer<? super Parameters> configureParameters) {
    defaultTestForFilesAndCheckAfter(directoryName, fileNamePrefix, count, true, configureParameters);
  }

  protected void defaultTestForFilesAndCheckAfter(final String directoryName,
                                                  final String fileNamePrefix,
                                                  final int count, boolean onlyFirstAndLast,
                                                  Consumer<? super Parameters> configureParameters) {
    // Read through the overridable getExtension so subclasses for other dialects get their own
    // extension without overriding this method.
    final String extension = getExtension();
    defaultTestForFilesAndCheckAfter(directoryName, fileNamePrefix, count, onlyFirstAndLast, extension, configureParameters);
  }

  protected void defaultTestForFilesAndCheckAfter(final String directoryName,
                                                  final String fileNamePrefix,
                                                  final int count,
                                                  boolean onlyFirstAndLast,
                                                  String extension,
                                                  Consumer<? super Parameters> configureParameters) {
    helper().defaultTestForFilesAndCheckAfter(directoryName, fileNamePrefix, count, onlyFirstAndLast, extension, configureParameters);
  }

  protected String getExtension() {
    return "js";
  }


  /**
   * Uses the overridable extension, so a subclass returning "ts" renames Foo.ts instead of Foo.js.
   */
  protected void doTest(String newName) {
    doTest(newName, getExtension());
  }

  protected void doTest(String newName, String ext) {
    // With getTestName(false) the first letter keeps its case, so test method testFoo with ext
    // "js" yields the single file "Foo.js".
    final String name = getTestName(false);
    doTest(helper().defaultParameters().withName(newName).withFiles(name + "." + ext));
  }

  protected void doTestForFiles(String newName, String... fileNames) {
    doTest(helper().defaultParameters().withName(newName).withFiles(fileNames));
  }

  protected void doTestForFilesWithCheckAll(String newName, String... fileNames) {
    // Same as doTestForFiles, but also switches on myCheckAdditionalFiles.
    doTest(helper().defaultParameters().withName(newName).withFiles(fileNames).checkAdditionalFiles());
  }

  protected void doTest(Parameters parameters) {
    helper().doTest(parameters);
  }

  protected void doTestWithInplaceAndDialogRename(@NotNull Parameters parameters, @NotNull String fileNameAfter) {
    helper().doTestWithInplaceAndDialogRename(parameters, fileNameAfter);
  }

  protected void performDialogRename(@NotNull Parameters parameters) {
    helper().performDialogRename(parameters);
  }

  /**
   * Overridable hook; by default the element at the editor caret, and it is also what the helper's
   * getTargetElement returns.
   */
  protected PsiElement findTarget() {
    return myFixture.getElementAtCaret();
  }

  /**
   * Resolves the caret target, fails the test if there is none, and then maps each usage the
   * fixture finds to its reference, in the order the usages collection gives.
   */
  protected PsiReference @NotNull [] findRenamedRefsToReferencedElementAtCaret() {
    final PsiElement object = findTarget();
    assertNotNull(object);
    final Collection<UsageInfo> usages = myFixture.findUsages(object);
    return usages.stream().map(UsageInfo::getReference).toArray(PsiReference[]::new);
  }

  /**
   * Builds a fresh helper per call instead of caching one; its methods call back into this
   * instance each time, so values are never stale across setUp and tearDown.
   */
  protected JSRenameTestHelper helper() {
    return new JSRenameTestHelper() {
      @Override
      public @NotNull PsiElement getTargetElement() {
        return findTarget();
      }

      @Override
      public @NotNull Disposable getTestRootDisposable() {
        return JSAbstractRenameTest.this.getTestRootDisposable();
      }

      @Override
      public @NotNull CodeInsightTestFixture getFixture() {
        return myFixture;
      }

      @Override
      public @NotNull String getExtension() {
        return JSAbstractRenameTest.this.getExtension();
      }

      @Override
      public @NotNull String getTestName() {
        return JSAbstractRenameTest.this.getTestName(false);
      }
    };
  }
}
