/*
 * Abstract base for JavaScript and TypeScript completion tests: it opens test files in the
 * code-insight fixture, runs completion, and checks the resulting lookup items. Most test flows
 * are handed to a new JSCompletionTestHelperSimple built on each call from the current test name,
 * fixture, extension and data path, so state between calls lives in the fixture rather than in a
 * helper. The static assertions compare items through LookupString, which pairs the inserted
 * lookup string with the text the item renders. Subclasses supply the file extension, and test
 * data is read from the JSTestUtils data path plus "/completion/".
 */
package com.intellij.lang.javascript;

import com.intellij.codeInsight.CodeInsightSettings;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.lang.ecmascript6.psi.impl.JSImportsCoroutineScope;
import com.intellij.lang.javascript.completion.JSCompletionUtil;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.testFramework.EdtTestUtil;
import com.intellij.testFramework.fixtures.CodeInsightTestFixture;
import com.intellij.testFramework.fixtures.TestLookupElementPresentation;
import com.intellij.testFramework.utils.coroutines.CoroutinesTestUtilKt;
import com.intellij.tools.ide.metrics.benchmark.Benchmark;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.Icon;

import junit.framework.ComparisonFailure;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseJSCompletionTestCase extends TypeScriptNoServiceTestCase {

  /**
   * Expected to appear in string completion; checkJSStringCompletion asserts that it is present.
   */
  public static final String FIRST_OBJECT_INSTANCE_FIELD = "constructor";
  /**
   * Expected as the very first item in ES5 function completion, checked by
   * checkES5FunctionCompletion.
   */
  public static final String FIRST_FUNCTION_INSTANCE_MEMBER = "apply";
  protected static final String BASE_PATH = "/completion/";
  /**
   * Passed to every helper built by helper(), so tests named here are handled by the helper's
   * smart-completion logic.
   */
  protected Set<String> mySmartCompletionTests = new HashSet<>();
  protected Set<String> myTestsWithSaveAndLoadCaches = new HashSet<>();
  protected Set<String> myTestsWithJSSupportLoader = new HashSet<>();
  public static final int OBJECT_INSTANCE_VARIANT_COUNT = 7;
  public static final int FUNCTION_INSTANCE_VARIANT_COUNT = 16;

  /**
   * Builds a new helper on every call, reading the test name, fixture and settings at that moment,
   * so nothing cached in a previous helper carries over.
   */
  @NotNull
  protected JSCompletionTestHelper helper() {
    return new JSCompletionTestHelperSimple(getTestName(false), myFixture, getExtension(),
                                            useAssertOnRecursionPreventionByDefault(), getClass(), getTestDataPath(), mySmartCompletionTests);
  }

  /**
   * super.setUp() runs first so that myFixture exists before the helper, which receives it, does
   * its own setup.
   */
  @Override
  protected void setUp() throws Exception {
    super.setUp();
    helper().setUp();
  }

  /**
   * When overridden to return true, doTestFor and doPerformanceTest turn on recursion assertions,
   * and the helper is given the same flag.
   */
  protected boolean useAssertOnRecursionPreventionByDefault() {
    return false;
  }

  /**
   * The package name is compared with the rendered tail text and the location with the type text;
   * the lookup string and item text must both equal lookupString.
   */
  protected static void assertLookupElement(LookupElement lookupElement, String lookupString, String packageName, String location) {
    assertEquals(new LookupString(lookupString), getLookupString(lookupElement));
    TestLookupElementPresentation presentation = TestLookupElementPresentation.renderReal(lookupElement);
    assertEquals(packageName, presentation.getTailText());
    assertEquals(location, presentation.getTypeText());
  }

  /**
   * A strict count of -1 means no item has to be bold.
   */
  public static void assertStartsWith(LookupElement[] lookupElements, String... expected) {
    assertStartsWith(lookupElements, -1, expected);
  }

  public static void assertStartsWith(LookupElement[] lookupElements, int expectedStrict, String... expected) {
    //noinspection SSBasedInspection
    assertStartsWith(lookupElements, expectedStrict, ContainerUtil.map2Array(expected, LookupString.class, LookupString::new));
  }

  public static void assertStartsWith(LookupElement[] lookupElements, LookupString... expected) {
    assertStartsWith(lookupElements, -1, expected);
  }

  /**
   * Only the first expected.length items are compared, in order, against both lookup string and
   * rendered text. The first expectedStrict of them must also be strictly matched, meaning bold.
   * On a mismatch, the actual side lists as many items as were expected and adds ", ..." when more
   * exist. For example, expecting [a, b] against [a, c, d] gives expected "a, b" and actual "a, c,
   * ...".
   */
  public static void assertStartsWith(LookupElement[] lookupElements, int expectedStrict, LookupString... expected) {
    assertNotNull("No completion available", lookupElements);
    boolean passed = true;
    if (lookupElements.length >= expected.length) {
      for (int i = 0; i < expected.length; i++) {
        if (!Objects.equals(expected[i], getLookupString(lookupElements[i]))) {
          passed = false;
          break;
        }
        // The strict check runs only after element i has matched, so a content mismatch is
        // reported as a ComparisonFailure rather than as a strictness failure.
        if (i < expectedStrict) {
          assertTrue(lookupElements[i].getLookupString() + " must be strict", isStrictMatched(lookupElements[i]));
        }
      }
    }
    else {
      passed = false;
    }

    if (!passed) {
      int limit = expected.length;

      StringBuilder sb = new StringBuilder();

      for (int i = 0, n = Math.min(lookupElements.length, limit); i < n; i++) {
        if (i > 0) sb.append(", ");
        sb.append(lookupElements[i].getLookupString());
      }
      if (limit < lookupElements.length) {
        sb.append(", ...");
      }

      throw new ComparisonFailure("",
                                  StringUtil.join(ContainerUtil.map(expected, LookupString::originalString), ", "),
                                  sb.toString());
    }
  }

  public static void assertStartsWithUnordered(LookupElement[] lookupElements, String... expected) {
    assertStartsWithUnordered(lookupElements,
                              ContainerUtil.map2Array(expected, LookupString.class, LookupString::new));
  }

  /**
   * Like assertStartsWith, but the leading items may come in any order. It takes exactly
   * expected.length leading items as a set, requires every expected value among them, and then
   * requires each of those items to be bold.
   */
  public static void assertStartsWithUnordered(LookupElement[] lookupElements, LookupString... expected) {
    assertNotNull("No completion available", lookupElements);
    assertTrue("Expected at least " + expected.length + " items but got " + lookupElements.length,
               lookupElements.length >= expected.length);
    Set<LookupString> actualSet = new HashSet<>();
    for (int i = 0; i < expected.length; i++) {
      actualSet.add(getLookupString(lookupElements[i]));
    }
    List<LookupString> missing = new ArrayList<>();
    for (LookupString exp : expected) {
      if (!actualSet.contains(exp)) {
        missing.add(exp);
      }
    }
    if (!missing.isEmpty()) {
      // Both sides are sorted so that the failure diff ignores order and shows only which values
      // differ.
      String[] expectedSorted = Arrays.stream(expected).map(LookupString::originalString).sorted().toArray(String[]::new);
      String[] actualSorted = actualSet.stream().map(LookupString::originalString).sorted().toArray(String[]::new);

      throw new ComparisonFailure("",
                                  String.join(", ", expectedSorted),
                                  String.join(", ", actualSorted));
    }

    for (int i = 0; i < expected.length; i++) {
      LookupElement element = lookupElements[i];
      assertTrue(element.getLookupString() + " must be strict", isStrictMatched(element));
    }
  }

  /**
   * Fails when an item renders no item text, because LookupString needs both strings to be
   * non-null.
   */
  private static @NotNull LookupString getLookupString(@NotNull LookupElement lookupElement) {
    String renderedString = TestLookupElementPresentation.renderReal(lookupElement).getItemText();
    assertNotNull("Rendered string is null for " + lookupElement.getLookupString(), renderedString);
    return new LookupString(lookupElement.getLookupString(), renderedString);
  }

  /**
   * A plain string becomes a LookupString whose original and rendered parts are identical, so a
   * matching item must render exactly its lookup string.
   */
  public static void checkWeHaveInCompletion(LookupElement[] items, String... variants) {
    //noinspection SSBasedInspection
    checkWeHaveInCompletion(items, ContainerUtil.map2Array(variants, LookupString.class, LookupString::new));
  }

  /**
   * Checks presence only; order and any extra items are ignored. removeAll drops every expected
   * value found among the items. For each value still missing, the message lists actual items that
   * share either string with it, which helps when only the rendered text differs.
   */
  public static void checkWeHaveInCompletion(LookupElement @NotNull [] items, LookupString @NotNull ... variants) {
    assertNotNull(items);
    List<LookupString> variantsToCheck = new ArrayList<>(Arrays.asList(variants));
    List<LookupString> lookupStrings = ContainerUtil.map(items, (element) -> getLookupString(element));
    variantsToCheck.removeAll(lookupStrings);
    if (!variantsToCheck.isEmpty()) {
      StringBuilder message = new StringBuilder("Missing completion variants: ").append(variantsToCheck);

      for (LookupString variantToCheck : variantsToCheck) {
        for (LookupString lookupString : lookupStrings) {
          if (variantToCheck.originalString.equals(lookupString.originalString) ||
              variantToCheck.originalString.equals(lookupString.renderedString) ||
              variantToCheck.renderedString.equals(lookupString.originalString) ||
              variantToCheck.renderedString.equals(lookupString.renderedString)) {
            message.append("\nSimilar variant: ").append(lookupString);
          }
        }
      }
      fail(message.toString());
    }
  }

  /**
   * Returns a result instead of asserting, so callers must assert it themselves. Items are
   * compared by lookup string alone; two items with the same lookup string count as duplicates
   * even when their rendering differs.
   */
  public static boolean checkNoDuplicatesInCompletion(final LookupElement[] items) {
    assertNotNull(items);
    return items.length == Arrays.stream(items).map(LookupElement::getLookupString).distinct().count();
  }


  /**
   * A null item array passes silently. The comparison uses only lookup strings, not rendered text,
   * and the first forbidden variant found fails the test.
   */
  public static void checkNoCompletion(LookupElement[] items, String... variants) {
    if (items == null) return;

    List<String> variantsToCheck = new ArrayList<>(Arrays.asList(variants));
    variantsToCheck.retainAll(ContainerUtil.map(items, LookupElement::getLookupString));

    for (String variant : variantsToCheck) {
      fail("Completion variant '" + variant + "' must not exist.");
    }
  }

  /**
   * Only items backed by a PSI element count. A variant is forbidden if it equals either the
   * lookup string or the rendered text of such an item.
   */
  public static void checkNoPsiElementCompletion(final LookupElement[] elements, String... variants) {
    if (elements == null) return;

    for (String variant : variants) {
      for (LookupElement element : elements) {
        LookupString lookupString = getLookupString(element);
        if (element.getPsiElement() != null &&
            (variant.equals(lookupString.originalString) ||
             variant.equals(lookupString.renderedString))) {
          fail("Completion variant '" + variant + "' (" + element.getPsiElement() + ") must not exist.");
        }
      }
    }
  }

  public static void assertSmartCompletion(LookupElement[] elements) {
    // The count must be strictly below the completion limit, so a list exactly at the limit fails.
    assertTrue("Too many elements in completion", elements.length < JSCompletionUtil.getCompletionLimit());
  }

  @Nullable
  public static LookupElement findLookupElementWithName(LookupElement @NotNull [] lookupItems, @NotNull String elementName) {
    LookupElement result = null;
    for (final LookupElement element : lookupItems) {
      if (element.getLookupString().equals(elementName)) {
        result = element;
        break;
      }
    }
    return result;
  }

  /**
   * The file type is chosen from the extension, so "ts" configures the text as TypeScript. A null
   * lookup is turned into an empty array.
   */
  protected LookupElement @NotNull [] defaultTextTest(@NotNull String text, @NotNull String extension) {
    myFixture.configureByText(FileTypeManager.getInstance().getFileTypeByExtension(extension), text);
    complete();
    LookupElement[] elements = myFixture.getLookupElements();
    return elements == null
           ? LookupElement.EMPTY_ARRAY : elements;
  }

  protected LookupElement[] defaultTest() {
    return helper().defaultTest();
  }

  protected LookupElement[] defaultTest(final int expectedFile) {
    return helper().defaultTest(expectedFile);
  }

  protected LookupElement[] doTest(String nameSuffix) {
    return doTest(nameSuffix, getExtension());
  }

  protected LookupElement[] doTest(String nameSuffix, String ext) {
    return helper().doTest(nameSuffix, ext);
  }

  protected LookupElement[] doTestForFiles(String[] files, String suffix, String ext) {
    return helper().doTestForFiles(files, suffix, ext);
  }

  protected LookupElement @Nullable [] doCompleteForFiles(final String... filenames) {
    return helper().doCompleteForFiles(filenames);
  }

  protected void configureIndexes() {
    JSTestUtils.initJSIndexes(getProject());
  }

  protected abstract String getExtension();

  protected void checkResultByFile(final String number, final String ext) {
    checkResultByFile(number, ext, null);
  }

  protected void checkResultByFile(final String filePath) {
    myFixture.checkResultByFile(filePath);
  }

  protected void checkResultByFile(final String number, final String ext, final String additionalPrefixPath) {
    helper().checkResultByFile(number, ext, additionalPrefixPath);
  }

  protected final LookupElement[] complete() {
    return helper().complete();
  }

  /**
   * Every path after the first is only copied into the project, and the first path is opened in
   * the editor. Gists are built after the copies and before the editor opens, so completion sees
   * the copied files. An empty array throws ArrayIndexOutOfBoundsException.
   */
  protected void configureByFiles(String... filePaths) {
    for (int i = 1; i < filePaths.length; i++) {
      String path = filePaths[i];
      myFixture.copyFileToProject(path);
    }

    JSTestUtils.buildJSFileGists(getProject());
    myFixture.configureByFile(filePaths[0]);
  }

  /**
   * Requires more than 100 items; exactly 100 fails both this check and
   * checkOnlyTypeBasedCompletion.
   */
  public static void checkWeakCompletion(LookupElement @NotNull[] elements){
    assertTrue("Too few elements in completion: " + elements.length, elements.length > 100);
  }

  public static void checkOnlyTypeBasedCompletion(LookupElement @NotNull [] elements) {
    assertTrue("Too many elements in completion: " + elements.length, elements.length < 100);
  }

  protected LookupElement[] doTestFor(String str) {
    return doTestFor(str, getExtension());
  }

  /**
   * Any active lookup is hidden first, so the completion below starts fresh. For str "foo" and ext
   * "js", the test opens foo.js and expects foo_after.js when that file exists in the test data
   * directory. Otherwise the text must stay unchanged after completion. It returns the items of
   * the lookup still shown after selection, or an empty array.
   */
  protected LookupElement[] doTestFor(String str, String ext) {
    if (useAssertOnRecursionPreventionByDefault()) {
      JSTestUtils.configureRecursionAssertions(this);
    }
    LookupManager.hideActiveLookup(getProject());
    String filePathBeforeCompletion = str + "." + ext;
    myFixture.configureByFile(filePathBeforeCompletion);
    complete();
    selectItemInCompletionList();
    String expectedFilePathAfterCompletion = str + "_after." + ext;
    final boolean exists = new File(getTestDataPath() + expectedFilePathAfterCompletion).exists();
    myFixture.checkResultByFile(exists ? expectedFilePathAfterCompletion : filePathBeforeCompletion);
    LookupEx lookup = myFixture.getLookup();
    return lookup == null ? LookupElement.EMPTY_ARRAY : lookup.getItems().toArray(LookupElement.EMPTY_ARRAY);
  }

  protected void selectItemInCompletionList() {
    helper().selectItemInCompletionList();
  }

  /**
   * An index of -1 from JSTestUtils means the test method requests no selection, and the lookup is
   * left as it is.
   */
  public static void selectItemInCompletionList(Method testMethod, final CodeInsightTestFixture fixture) {
    int index = JSTestUtils.getItemIndexForSelection(testMethod);
    if (index != -1) {
      selectItemInCompletionList(fixture, index);
    }
  }

  /**
   * Requires an active lookup. The current item is set on the event dispatch thread, and then a
   * newline is typed to insert it the way a user would. An index past the end fails with the
   * actual item count.
   */
  public static void selectItemInCompletionList(final CodeInsightTestFixture fixture, int index) {
    assertTrue(index >= 0);
    final LookupElement[] elements = fixture.getLookupElements();
    if (elements == null || index >= elements.length) {
      fail(String.format("expected to select index %d but got %d lookup elements", index, elements != null ? elements.length : 0));
    } else {
      EdtTestUtil.runInEdtAndWait(() -> {
        fixture.getLookup().setCurrentItem(elements[index]);
      } );
      fixture.type('\n');
    }
  }

  protected LookupElement[] doTestWithStrongerTypeGuess() {
    String[] files = {getTestName(false) + "." + getExtension()};
    return doTestWithStrongerTypeGuessForFiles(files);
  }

  /**
   * The global only-type-based setting is switched on for the run and restored in finally, even
   * when the test fails, so later tests see the previous value.
   */
  protected LookupElement[] doTestWithStrongerTypeGuessForFiles(String... filePaths) {
    final JSApplicationSettings jsApplicationSettings = JSApplicationSettings.getInstance();
    final boolean onlyTypeBasedCompletionDefault = jsApplicationSettings.isOnlyTypeBasedCompletion();
    jsApplicationSettings.setOnlyTypeBasedCompletion(true);
    try {
      return doTestForFiles(filePaths);
    } finally {
      jsApplicationSettings.setOnlyTypeBasedCompletion(onlyTypeBasedCompletionDefault);
    }
  }

  protected void selectItem(final LookupElement item) {
    helper().selectItem(item);
  }

  protected LookupImpl getLookup() {
    // The cast assumes that any active lookup is a LookupImpl; with none active it returns null.
    return (LookupImpl)LookupManager.getInstance(getProject()).getActiveLookup();
  }

  protected void type(final String s) {
    myFixture.type(s);
  }

  protected void type(final char c) {
    myFixture.type(c);
  }

  protected void selectItem(final @NotNull LookupElement item, final char completionChar) {
    helper().selectItem(item, completionChar);
  }

  @Override
  protected String getBasePath() {
    return BASE_PATH;
  }

  @Override
  protected String getTestDataPath() {
    // For example, the data path followed by "/completion/" unless a subclass overrides
    // getBasePath.
    return JSTestUtils.getTestDataPath() + getBasePath();
  }

  protected LookupElement[] doTestCompleteWithFiles(final String... filenames) {
    return helper().doTestForFiles(filenames);
  }

  protected LookupElement[] doTestForFiles(String[] filenames, String expectedFileExt) {
    return helper().doTestForFiles(filenames, expectedFileExt);
  }

  /**
   * Each name is prefixed with the directory, so dir "lib" and "a.js" become "lib/a.js". These
   * paths then go to defaultTestForFiles rather than doTestForFiles.
   */
  protected LookupElement[] doTestForFiles(String dir, String[] filenames) {
    String[] fullFileNames = Arrays.stream(filenames).map(it -> dir + "/" + it).toArray(String[]::new);
    return helper().defaultTestForFiles(fullFileNames);
  }


  protected LookupElement[] doPerformanceTest(boolean firstTimeCompletion) {
    return doPerformanceTest(firstTimeCompletion, getTestName(false) + ".js");
  }

  /**
   * Indexes are configured after the files are loaded so that they cover them.
   */
  protected LookupElement[] doPerformanceTest(boolean firstTimeCompletion, String... files) {
    if (useAssertOnRecursionPreventionByDefault()) {
      JSTestUtils.configureRecursionAssertions(this);
    }
    // Cannot use doTestForFiles, because it compares the result to the expected one which is not yet available.
    myFixture.configureByFiles(files);

    configureIndexes();
    // When measuring a repeated completion, a warm-up run fills the caches, and its lookup is
    // hidden so the benchmarked call opens a new one.
    if (!firstTimeCompletion) {
      // complete once to initialize
      complete();
      LookupManager.hideActiveLookup(getProject());
    }
    Benchmark.newBenchmark("Completion " + getTestName(false), () -> complete()).start();
    // These are the items left by the last benchmarked completion and may be null.
    return myFixture.getLookupElements();
  }


  protected void checkStringCompletion(LookupElement[] items) {
      // ES6 files are expected to offer "at" before the older string methods.
      checkJSStringCompletion(items, DialectDetector.isES6(myFixture.getFile()));
  }

  /**
   * In both dialects the first item must be bold, and "constructor" must appear somewhere in the
   * list.
   */
  public static void checkJSStringCompletion(LookupElement[] items, boolean checkES6Methods) {
    assertNotNull(items);
    if (checkES6Methods) {
      assertStartsWith(items, "at", "charAt", "charCodeAt"); // methods are sorted alphabetically when case matches
    }
    else {
      assertStartsWith(items, "charAt", "charCodeAt"); // methods are sorted alphabetically when case matches
    }
    assertTrue(isStrictMatched(items[0]));

    checkWeHaveInCompletion(items, FIRST_OBJECT_INSTANCE_FIELD);
  }

  public static void checkNumberCompletion(LookupElement[] items) {
    assertNotNull(items);
    assertStartsWith(items, "toExponential", "toFixed");
    assertTrue(isStrictMatched(items[0]));
  }

  public static void checkNoStringCompletion(LookupElement[] elements) {
    assertNotNull(elements);
    checkNoCompletion(elements, "charAt");
  }

  /**
   * Checks positions 0, 1 and 3 by lookup string only, so the list must hold at least four items
   * or indexing throws.
   */
  public static void checkES5FunctionCompletion(final LookupElement[] items) {
    assertNotNull(items);
    assertEquals(FIRST_FUNCTION_INSTANCE_MEMBER, getLookupString(items[0]).originalString);
    assertEquals("arguments", getLookupString(items[1]).originalString);
    assertEquals("call", getLookupString(items[3]).originalString);
  }

  protected void checkArrayCompletion(LookupElement[] elements) {
      assertNotNull(elements);
      // Both "at" and "concat" must lead the list and be bold, and no string method may appear.
      assertStartsWith(elements, 2, "at", "concat");
      checkNoStringCompletion(elements);
  }

  public static void checkPromiseCompletion(LookupElement[] elements) {
    assertNotNull(elements);
    // The first four of the five expected items must be bold, while "constructor" only has to
    // follow them.
    assertStartsWith(elements, 4, "catch", "finally", "then", "[Symbol.toStringTag]", "constructor");
  }

  public static String typeText(LookupElement option) {
    return TestLookupElementPresentation.renderReal(option).getTypeText();
  }

  /**
   * The icon is unwrapped from the real rendering so it can be compared by identity, as
   * hasSeveralDefinitions does.
   */
  public static Icon firstIcon(final LookupElement option) {
    return TestLookupElementPresentation.unwrapIcon(TestLookupElementPresentation.renderReal(option).getIcon());
  }

  protected LookupElement[] defaultTestForTwoFiles() {
    return helper().defaultTestForTwoFiles();
  }

  protected LookupElement[] defaultTestForFiles(final int expectedFile) {
    return helper().defaultTestForFiles(expectedFile);
  }

  protected LookupElement[] doTestForFiles(String... fileNames) {
    return doTestForFiles(fileNames, getExtension());
  }

  public static boolean hasSeveralDefinitions(@NotNull final LookupElement element) {
    // Compared by reference to the shared icon constant, not by equals.
    return firstIcon(element) == JSLookupUtilImpl.SEVERAL_DEFINITIONS_ICON;
  }

  @NotNull
  public static String getLocationPresentation(@Nullable String namespace, @Nullable String filename) {
    // Namespace "ns" and filename "a.js" give " (ns, a.js)"; an empty namespace and a null
    // filename give " ()".
    return " (" + (StringUtil.isEmpty(namespace) ? "" : namespace + ", ") + StringUtil.notNullize(filename) + ")";
  }

  public static void assertLocation(@NotNull LookupElement element, @Nullable String namespace, @Nullable String filename) {
    String location = tailText(element);
    String presentation = getLocationPresentation(namespace, filename);
    assertEquals(presentation, location);
  }

  public static String tailText(LookupElement option) {
    return TestLookupElementPresentation.renderReal(option).getTailText();
  }

  protected PsiFile getFile() {
    return myFixture.getFile();
  }

  protected Editor getEditor() {
    return myFixture.getEditor();
  }

  protected void assertStringItems(final String... items) {
    helper().assertStringItems(items);
  }

  /**
   * The file is copied to the project root under the part after its last '/', so "dir/sub/a.js"
   * becomes "a.js". It is then opened and completed, and the resulting items are discarded.
   */
  protected void configureByFile(String filePath) {
    final VirtualFile file = myFixture.copyFileToProject(filePath, StringUtil.getShortName(filePath, '/'));
    myFixture.configureFromExistingVirtualFile(file);
    complete();
  }

  /**
   * Exactly one item must have the given lookup string. A second match fails with "Several
   * elements", and no match fails before the index-based overload runs.
   */
  protected PsiElement selectAndCheckResolve(@NotNull String name, @NotNull Class<? extends PsiElement> clazz,
                                             LookupElement[] lookupElements) {
    int result = -1;
    for (int i = 0; i < lookupElements.length; i++) {
      LookupElement element = lookupElements[i];
      if (name.equals(getLookupString(element).originalString)) {
        if (result != -1) {
          fail("Several elements with name " + name);
          return null;
        }
        result = i;
      }
    }
    if (result == -1) {
      fail("No elements with name" + name);
    }
    return selectAndCheckResolve(result, clazz, lookupElements);
  }

  /**
   * After the item is inserted, the caret steps back over "()" or "(" so it rests on the inserted
   * name; "foo()|" becomes "foo|()". The element resolved at the caret and the item's element are
   * each lifted past FakePsiElement wrappers to their first real parent, and then they must be
   * equal.
   */
  protected PsiElement selectAndCheckResolve(int index, @NotNull Class<? extends PsiElement> clazz, LookupElement[] lookupElements) {
    PsiElement element = lookupElements[index].getPsiElement();
    assertInstanceOf(element, clazz);
    selectItem(lookupElements[index]);
    //chop off trailing parens if any
    int offset = myFixture.getCaretOffset();
    // Math.max keeps the range valid when the caret is within two characters of the file start.
    String textBeforeCaret = myFixture.getEditor().getDocument().getText(TextRange.create(Math.max(0, offset - 2), offset));
    if (textBeforeCaret.endsWith("()")) {
      myFixture.getEditor().getCaretModel().moveToOffset(offset - 2);
    }
    else if (textBeforeCaret.endsWith("(")) {
      myFixture.getEditor().getCaretModel().moveToOffset(offset - 1);
    }
          
    PsiElement resolve = myFixture.getElementAtCaret();
    while (element instanceof FakePsiElement) {
      element = element.getParent();
    }
    while (resolve instanceof FakePsiElement) {
      resolve = resolve.getParent();
    }
    assertEquals(element, resolve);
    return resolve;
  }

  /**
   * Bold item text is used as the mark of a strict prefix match. Rendering runs inside a read
   * action because it may read PSI.
   */
  public static boolean isStrictMatched(LookupElement lookupItem) {
    LookupElementPresentation presentation = new LookupElementPresentation();
    ApplicationManager.getApplication().runReadAction(() -> lookupItem.renderElement(presentation));
    return presentation.isItemTextBold();
  }

  /**
   * The suffix is removed from the test name to find the source file, so Foo_TemplateInsertHandler
   * opens Foo plus the extension. Import coroutines are awaited before the second item (index 1)
   * is chosen, so the insertion sees finished import work. The result is compared with the file
   * for an empty number.
   */
  protected void checkTemplateInsertHandler() {
    String suffix = "_TemplateInsertHandler";
    LookupElement[] elements = doCompleteForFiles(StringUtil.trimEnd(getTestName(false), suffix) + "." + getExtension());
    CoroutinesTestUtilKt.waitCoroutinesBlocking(JSImportsCoroutineScope.get(myFixture.getProject()));
    assertNotNull(elements);
    selectItem(elements[1]);
    checkResultByFile("", getExtension());
  }

  /*
  disable auto-completion in this test to avoid race condition
  where auto-popup can appear on performCompletion and automatically insert unwanted item
   */
  public static void disableAutoCompletion(@NotNull Disposable testRootDisposable) {
    final CodeInsightSettings settings = CodeInsightSettings.getInstance();
    // The current option value is read before the change and passed with the setter, the value
    // false and the disposable to JSTestUtils.modifyOption.
    JSTestUtils.modifyOption(value -> settings.AUTOCOMPLETE_ON_CODE_COMPLETION = value, false, settings.AUTOCOMPLETE_ON_CODE_COMPLETION, testRootDisposable);

  }

  /**
   * Equality compares both components, so an expectation matches only when the lookup string and
   * the rendered item text both agree.
   */
  public record LookupString(@NotNull String originalString, @NotNull String renderedString) {

    /**
     * Used when an item is expected to render exactly the text it inserts.
     */
    public LookupString(@NotNull String originalAndRenderedString) {
      this(originalAndRenderedString, originalAndRenderedString);
    }
  }
}
