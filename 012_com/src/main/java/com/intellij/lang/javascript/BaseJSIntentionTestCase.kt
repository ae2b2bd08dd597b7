package com.intellij.lang.javascript

import com.intellij.codeInsight.daemon.quickFix.ActionHint
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.openapi.util.text.StringUtil
import com.intellij.testFramework.PlatformTestUtil
import java.io.File

abstract class BaseJSIntentionTestCase : TypeScriptNoServiceTestCase() {

  companion object {
    private const val BEFORE_PREFIX = "before"
    private const val AFTER_PREFIX = "after"

    /**
     * Mutes any type of test data suffix starting with an underscore character e.g. `foo.z_trailing.overrides.js`
     *
     * @param testName the name of the test which may contain an underscore suffix intended for tests routing only
     * @return the name without the suffix
     */
    @JvmStatic
    protected fun removeTestNamePostfix(testName: String): String {
      val pos = testName.indexOf("_")
      // Only the first underscore counts, so "foo_bar_baz" becomes "foo". A name without one is
      // returned unchanged.
      return if (pos < 0) testName else testName.substring(0, pos)
    }
  }

  /**
   * Runs a test in a form of _composite name_ i.e.
   * accepts a test name in a form of `directory_fileName` e.g. `foo_bar`.
   * Makes up a path to a file containing a file before intention performed
   * and a file containing expected file states after intention was applied.
   * @param extension extension of the file to configure before performing intention
   * @param includePrefix whether the part of the test name before the underscore is appended
   * as a directory to the base path
   */
  protected fun doCompositeNameBeforeAfterTest(extension: String, includePrefix: Boolean) {
    val fullName = getTestName(true)
    val underscorePosition = fullName.indexOf("_")
    // With fullName "foo_bar", basePath "x", includePrefix and extension "js", the path becomes
    // "x/foo/beforebar.js".
    val fileName = if (underscorePosition > 0) fullName.substring(underscorePosition + 1) else ""
    val base = basePath
    val path =
      if (includePrefix) {
        val prefix = if (base.isEmpty()) base else "$base/"
        // Without an underscore the whole test name becomes the directory, and the file is just
        // "before.<extension>".
        val dir = if (underscorePosition > 0) PlatformTestUtil.lowercaseFirstLetter(fullName.substring(0, underscorePosition), true) else fullName
        prefix + dir
      } else {
        base
      }

    val fileBefore = (if (path.isEmpty()) "" else "$path/") + BEFORE_PREFIX + fileName + "." + extension
    doTest(this::getIntentionFromComment, arrayOf(fileBefore), 0)
  }

  /**
   * Concatenates a test name and [base path][InspectionTestCase.getBasePath], then assumes one file,
   * i.e. one that has a name in format `before$testName.$extension`, as one having the expectancy after
   * applying a quick fix to it.
   * @param extension the extension to use when forging the final file name
   */
  @JvmOverloads
  protected fun doBeforeAfterTest(
    extension: String? = "js",
    lowerCaseFirstLetter: Boolean = false
  ) {
    val testName = getTestName(lowerCaseFirstLetter)
    // With test name "Foo" and basePath "js" this gives "js/beforeFoo.js". An empty basePath adds
    // no leading slash.
    val `in` = (if (basePath.isEmpty()) "" else "$basePath/") + BEFORE_PREFIX + testName + "." + extension
    doTest(this::getIntentionFromComment, arrayOf(`in`), 0)
  }

  /**
   * Configures all files passed by their paths whereafter checks the very first of
   * them after trying to apply a quick fix.
   * @param relativePaths array of file paths (usually there's only one) to be configured
   */
  protected fun doTestFor(vararg relativePaths: String) {
    doTestForAndCheckFirstFile(*relativePaths)
  }

  /**
   * Configures all files passed by their paths whereafter checks the very first of
   * them after trying to apply a quick fix.
   * @param relativePaths array of file paths (usually there's only one) to be configured
   */
  protected fun doTestForAndCheckFirstFile(vararg relativePaths: String) {
    doTestFromComment(relativePaths, 0)
  }

  /**
   * Configures all files passed by their paths whereafter checks the very last of
   * them after trying to apply a quick fix.
   * @param relativePaths array of file paths (usually there's only one) to be configured
   */
  protected fun doTestForAndCheckLastFile(vararg relativePaths: String) {
    // For an empty argument list the index is -1, which matches no file.
    doTestFromComment(relativePaths, relativePaths.size - 1)
  }

  /**
   * Applies quick fix to the syntax pointed by the first configured file and
   * checks the result afterward against file contents of all of them
   * looked for by their paths specified as method argument.
   *
   * @param relativePaths paths to all files which contain expected results i.e.
   * the ones that you'll get after the intention described in comment is performed
   */
  protected fun doTestForAndCheckAllFiles(vararg relativePaths: String) {
    // These paths get no basePath prefix, and every file is marked to be compared with its "after"
    // counterpart.
    val files = relativePaths.map { TestFile(it, true) }
    doTestFromComment(files)
  }

  /**
   * Calls the first available intention with the given text
   * and checks the differences that are produced by its application.
   * @param intentionText string representing the text of an intention
   * @param relativePaths multiple paths meaning this is a multifile test which should be
   * configured beforehand
   */
  protected fun doTestByIntentionTextAndCheckFirstFile(intentionText: String, vararg relativePaths: String) {
    doTestByIntentionText(intentionText, relativePaths, 0)
  }

  private fun doTestByIntentionText(actionText: String, relativePaths: Array<out String>, indexToCheck: Int) {
    doTest({ myFixture.filterAvailableIntentions(actionText).firstOrNull() }, relativePaths, indexToCheck)
  }

  /**
   *
   * @param files the first configured file being the source being highlighted and using the intention hint for corrective action
   */
  private fun doTestFromComment(files: List<TestFile>) {
    doTest(files, this::getIntentionFromComment)
  }

  /**
   *
   * @param relativePaths the first configured file being the source being highlighted and using the intention hint for corrective action
   */
  private fun doTestFromComment(relativePaths: Array<out String>, indexToCheck: Int) {
    doTest(this::getIntentionFromComment, relativePaths, indexToCheck)
  }

  /**
   * Configures a test project with all the files listed through varargs and performs a comparison
   * of the changed file's contents against the contents belonging to another, expected file
   *
   * @param intentionActionProvider the provider of action to be taken on the current editor's file
   * @param relativePaths paths, relative to the base path, of the files to be configured
   * @param indexToCheck an index of file against which test result should be checked
   */
  private fun doTest(intentionActionProvider: () -> IntentionAction?, relativePaths: Array<out String>, indexToCheck: Int) {
    val files = relativePaths.withIndex().map { (i, p) ->
      val path = (if (basePath.isEmpty()) "" else "$basePath/") + p
      // Only the file at indexToCheck is compared afterwards. The other files are configured only
      // as context.
      TestFile(path, indexToCheck == i)
    }
    doTest(files, intentionActionProvider)
  }

  private fun doTest(files: List<TestFile>, intentionActionProvider: () -> IntentionAction?) {
    // All files are configured, and the first one becomes the editor file that the intention hint
    // is read from.
    myFixture.configureByFiles(*files.map { it.path }.toTypedArray())

    // If no intention is found, nothing is applied or compared and the test ends here without
    // failing.
    val action = intentionActionProvider() ?: return

    // The intention is always performed on the first file, whichever files are later checked.
    val path = files[0].path
    performIntention(path, action)
    files.filter { it.checkResult }.forEach {
      checkResult(it.path)
    }
  }

  private fun checkResult(pathToCheck: String) {
    val afterPath = File(pathToCheck)
    val vFileToCheck = myFixture.findFileInTempDir(pathToCheck)
    // The path is looked up in the temp directory that configureByFiles copied the files into.
    assertNotNull("Expected to find file by name $pathToCheck in temp directory but was none", vFileToCheck)
    myFixture.openFileInEditor(vFileToCheck)
    // The expected file sits beside the checked one, with a leading "before" swapped for "after",
    // e.g. "beforeFoo.js" becomes "afterFoo.js".
    val prefix = if (pathToCheck.startsWith("$basePath/")) "" else basePath
    myFixture.checkResultByFile(prefix + (afterPath.parent ?: "") + "/" + AFTER_PREFIX + afterPath.name.removePrefix(BEFORE_PREFIX))
  }

  protected open fun performIntention(testName: String?, action: IntentionAction) {
    // Subclasses opt in through checkPreview to verify the intention preview before it is
    // launched.
    if (checkPreview()) {
      myFixture.checkPreviewAndLaunchAction(action)
    }
    else {
      myFixture.launchAction(action)
    }
  }

  protected open fun checkPreview(): Boolean = false

  /**
   * @return an intention representing comment placed above it e.g. `Convert to spread literal`,
   * provided that it's found in the highlighting scope
   */
  internal fun getIntentionFromComment(): IntentionAction? {
    // The hint comment is read from the top-level file, so it is still found when the editor file
    // is an injected fragment.
    val topLevelFile = InjectedLanguageManager.getInstance(myFixture.project).getTopLevelFile(myFixture.file)
    val hint = ActionHint.parse(topLevelFile, topLevelFile.text, true)
    // The current highlighting, joined with commas, is passed along as extra text when the hint is
    // checked.
    return hint.findAndCheck(myFixture.availableIntentions) { StringUtil.join(myFixture.doHighlighting(), ",") }
  }

  /**
   * Keeps track of paths and whether a certain one is to be checked against an expected result
   */
  data class TestFile(val path: String, val checkResult: Boolean)
}
