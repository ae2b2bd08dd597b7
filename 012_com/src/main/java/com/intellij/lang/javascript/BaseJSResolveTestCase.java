/*
 * Base class for JavaScript resolve tests: it puts one main file and any companion files into the
 * test fixture, finds the reference at the caret in the main file, multi-resolves it and checks
 * the results. Companion files follow the pattern testName.ext, testName_2.ext, testName_3.ext,
 * where subclasses supply the extension through getExtension. Only the first path is opened in the
 * editor; the others are copied into the project so they can be resolve targets. Gists are built
 * after all files are in place and before resolving, and results reach callers either as returned
 * arrays or through a Processor built by buildResolveHandler.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.openapi.application.PathManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

public abstract class BaseJSResolveTestCase extends TypeScriptNoServiceTestCase {
  public static final String TEST_DATA_PATH = "/plugins/JavaScriptLanguage/tests/unitTests/testData/resolve/";

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Runs after super.setUp so the fixture exists; the file is passed as a method reference so it
    // is read when needed rather than at setup time.
    JSTestUtils.forbidStubAstSwitch(myFixture::getFile, getProject(), this, getTestRootDisposable());
  }

  protected static void doBasicCheck(final PsiElement resolved, final Class<?> targetClass) {
    assertNotNull("should be not null", resolved);
    assertTrue("no an instance of expected type", targetClass.isInstance(resolved));
  }

  @Override
  protected String getTestDataPath() {
    return PathManager.getHomePath() + TEST_DATA_PATH;
  }

  protected abstract String getExtension();

  protected void doTestForTextAndFile(final String fileText, final String filePath, final Class<?> targetClass) {
    final ResolveResult[] resolveResults = doMultipleResolveTestForTextAndFile(fileText, filePath);
    // Anything other than exactly one result becomes null, so zero or several results fail the
    // not-null assertion in doBasicCheck.
    final PsiElement resolved = resolveResults.length != 1 ? null : resolveResults[0].getElement();
    doBasicCheck(resolved, targetClass);
  }

  protected ResolveResult @NotNull [] doDefaultTestForTwoFiles() {
    String ext = getExtension();
    // For a test named Foo with extension js this resolves from Foo.js, with Foo_2.js as the
    // companion file.
    ResolveResult[] results = doMultipleResolveTestForFiles(getTestName(false) + '.' + ext, getTestName(false) + "_2." + ext);
    return results;
  }

  protected ResolveResult @NotNull [] doMultipleResolveTestForFiles(int count) {
    // Numbering starts at 1 and the first name has no suffix; for count 3, test Foo and extension
    // js this gives Foo.js, Foo_2.js and Foo_3.js. A count below 1 gives an empty array, which
    // fails when the first path is read.
    String[] fileNames = IntStream
      .rangeClosed(1, count)
      .mapToObj(i -> getTestName(false) + (i == 1 ? "" : "_" + i) + "." + getExtension())
      .toArray(String[]::new);
    ResolveResult[] results = doMultipleResolveTestForFiles(fileNames);
    return results;
  }

  protected ResolveResult[] doMultipleResolveTestForFile(final String filePath) {
    final CommonProcessors.CollectProcessor<ResolveResult[]> collector = new CommonProcessors.CollectProcessor<>();
    doMultipleResolveTestForFile(collector, filePath);
    // The shared method calls the processor once, so the collector holds a single array and the
    // first element is that result.
    return collector.getResults().iterator().next();
  }

  protected ResolveResult @NotNull [] doMultipleResolveTestForFiles(String... filePaths) {
    final CommonProcessors.CollectProcessor<ResolveResult[]> collector = new CommonProcessors.CollectProcessor<>();
    doMultipleResolveTestForFile(collector, filePaths);
    ResolveResult[] results = collector.getResults().iterator().next();
    return results;
  }

  protected void doMultipleResolveTestForFile(final Processor<ResolveResult[]> processor, final String... filePaths) {
    // The loop starts at 1 because index 0 is the file opened in the editor below; filePaths must
    // not be empty.
    for (int i = 1; i < filePaths.length; i++) {
      myFixture.copyFileToProject(filePaths[i]);
    }
    // Gists are built only after every companion file is in the project, so resolving sees all of
    // them.
    JSTestUtils.buildJSFileGists(getProject());

    final PsiFile file = myFixture.configureByFile(filePaths[0]);
    final PsiReference ref = file.findReferenceAt(myFixture.getCaretOffset());

    // This also fails when no reference exists at the caret, because instanceof is false for null.
    assertTrue("should be polyvariant ref", ref instanceof PsiPolyVariantReference);

    processor.process(((PsiPolyVariantReference)ref).multiResolve(false));
  }

  protected ResolveResult[] doMultipleResolveTestForTextAndFile(final String fileText, final String filePath) {
    // With a file path the fixture first loads that file, then the text below is loaded as the
    // editor file whose caret reference is resolved.
    if (filePath != null) {
      myFixture.configureByFile(filePath);
    }
    final PsiPolyVariantReference ref = configureByFileText(fileText);
    assertNotNull("should be polyvariant ref", ref);
    // Gists are built after both files are configured and before multiResolve runs.
    JSTestUtils.buildJSFileGists(getProject());

    return ref.multiResolve(false);
  }

  protected ResolveResult[] defaultTest() {
    return doMultipleResolveTestForFile(getTestName(false) + "." + getExtension());
  }

  protected String getSampleName() {
    return "dummy." + getExtension();
  }

  protected PsiPolyVariantReference configureByFileText(@SuppressWarnings("SameParameterValue") String fileText) {
    return configureByFileText(fileText, getSampleName(), PsiPolyVariantReference.class);
  }

  protected JSReferenceExpression configureByFileText(@SuppressWarnings("SameParameterValue") String fileText, String filename) {
    return configureByFileText(fileText, filename, JSReferenceExpression.class);
  }

  protected <T> T configureByFileText(@SuppressWarnings("SameParameterValue") String fileText, Class<T> clazz) {
    return configureByFileText(fileText, getSampleName(), clazz);
  }

  protected <T> T configureByFileText(@SuppressWarnings("SameParameterValue") String fileText, String filename, Class<T> clazz) {
    final PsiFile file = myFixture.configureByText(filename, fileText);
    final PsiReference reference = file.findReferenceAt(myFixture.getCaretOffset());
    assertNotNull(reference);
    // The not-null check runs first; a reference of another type makes cast throw a
    // ClassCastException.
    return clazz.cast(reference);
  }

  protected PsiReference configureByFile(final String filename) {
    final PsiFile file = myFixture.configureByFile(filename);
    final PsiReference reference = file.findReferenceAt(myFixture.getCaretOffset());
    assertNotNull(reference);
    return reference;
  }

  protected static PsiElement getElement(final ResolveResult resolveResult) {
    return resolveResult.getElement();
  }

  protected static Processor<ResolveResult[]> buildResolveHandler() {
    return buildResolveHandler("aaa", JSFunction.class, true);
  }

  protected static <T extends JSNamedElement> Processor<ResolveResult[]> buildResolveHandler(final String expectedContainerName, Class<T> parentClass, boolean strict) {
    return buildResolveHandler(expectedContainerName, parentClass, strict, false);
  }

  protected static <T extends JSNamedElement> Processor<ResolveResult[]> buildResolveHandler(final String expectedContainerName,
                                                                                             Class<T> parentClass, boolean strict, boolean qualified) {
    // The processor asserts exactly one result whose nearest enclosing parentClass element has the
    // expected name, or qualified name when qualified is true. With strict set, the resolved
    // element itself is not counted as its own parent.
    return resolveResults -> {
      assertEquals(1, resolveResults.length);
      PsiElement element = getElement(resolveResults[0]);
      final JSNamedElement function = PsiTreeUtil.getParentOfType(element, parentClass, strict);
      assertNotNull(function);
      assertEquals(expectedContainerName, qualified ? ((JSQualifiedNamedElement)function).getQualifiedName() : function.getName());
      // Returning false tells the caller to stop processing; the handler only ever gets one array.
      return false;
    };
  }

  protected static <T extends JSNamedElement> Processor<ResolveResult[]> buildResolveHandler(final String expectedContainerName, Class<T> parentClass) {
    return buildResolveHandler(expectedContainerName, parentClass, false);
  }

  public static List<Class<?>> getResolveResultClasses(ResolveResult[] resolveResults) {
    return ContainerUtil.mapNotNull(resolveResults, r -> {
      PsiElement el = r.getElement();
      // Implicit elements are reported by their parent's class; results without an element are
      // dropped by mapNotNull.
      if (el instanceof JSImplicitElement element) {
        el = element.getParent();
      }
      return el != null ? el.getClass() : null;
    });
  }

  public @NotNull PsiElement defaultUniqueResolveTest() {
    ResolveResult[] results = defaultTest();
    return assertUniqueResolve(results);
  }

  public static @NotNull PsiElement assertUniqueResolve(ResolveResult @NotNull [] results) {
    assertEquals(1, results.length);
    assertTrue(results[0].isValidResult());
    PsiElement element = results[0].getElement();
    assertNotNull(element);
    return element;
  }

  public void defaultEmptyResolveTest() {
    ResolveResult[] results = defaultTest();
    assertEmpty(results);
  }
}
