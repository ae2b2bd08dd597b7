/*
 * Base for JavaScript/TypeScript documentation tests. It loads test files, places the caret at
 * each position marker, resolves the documentation target there and checks the provider's output
 * against expected HTML files under the test data base path. The main doTest does the work; the
 * other overloads only build file paths and an expected-file prefix, and each marker runs one
 * Check mode in a background read action. A missing expected file is written from the actual
 * output and the test fails once, so the next run compares against it. Helpers also check link
 * navigation inside generated docs, quick-navigate text and documentation for lookup items.
 */
package com.intellij.lang.javascript;

import com.intellij.codeInsight.documentation.DocumentationManager;
import com.intellij.codeInsight.navigation.CtrlMouseHandler;
import com.intellij.ide.BrowserUtil;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.lang.documentation.ExternalDocumentationProvider;
import com.intellij.lang.documentation.psi.PsiElementDocumentationTarget;
import com.intellij.lang.documentation.psi.UtilKt;
import com.intellij.lang.typescript.documentation.TypeScriptDocumentationTargetProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.impl.VfsRootAccess;
import com.intellij.platform.backend.documentation.DocumentationTarget;
import com.intellij.platform.backend.documentation.PsiDocumentationTargetProvider;
import com.intellij.platform.testFramework.core.FileComparisonFailedError;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocCommentBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.VfsTestUtil;
import com.intellij.testFramework.fixtures.CodeInsightTestFixture;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSAbstractDocumentationTest extends TypeScriptNoServiceTestCase {
  /**
   * Matches an expected="name" attribute with the spaces around it. It is used to cut such
   * attributes out of expected HTML and, in checkNavigation, to read the name of the expected file
   * for a link.
   */
  public static final String EXPECTED_PATTERN = "[ ]*expected=\"([^\"]*)\"[ ]*";
  private static final String EXPECTED_TAIL = ".expected.html";
  private static final String EXPECTED_DETAILS_TAIL = ".details.html";

  /**
   * Test names for which testOne also requires a non-null external documentation URL, both for the
   * caret element and for the lookup element.
   */
  private final Set<String> ourTestsWithExtDoc = new HashSet<String>(Collections.singletonList("CssDoc"));

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Registration is tied to the test root disposable, so the TypeScript target provider is
    // active only while this test runs.
    PsiDocumentationTargetProvider.EP_NAME.getPoint().registerExtension(new TypeScriptDocumentationTargetProvider(), getTestRootDisposable());
  }

  @Override
  protected abstract String getBasePath();
  protected abstract String getExtension();

  protected @Nullable String defaultTest() {
    return defaultTest(Check.Content);
  }

  protected void defaultDetailsTest() {
    defaultTest(Check.ContentDetails);
  }

  /**
   * The test name is used both as the file name (base path plus extension) and as the
   * expected-file prefix; -1 disables the check on the number of targets.
   */
  private @Nullable String defaultTest(@NotNull Check check) {
    final String testName = getTestName(false);
    return doTest(testName, getExtension(), testName, -1, check);
  }

  protected String defaultTestForTwoFiles() {
    return defaultTestForNFiles(2);
  }

  /**
   * The file names come from the shared helper, built from the test name and extension, so a
   * multi-file test follows the same naming as the daemon tests.
   */
  protected String defaultTestForNFiles(int fileCount) {
    final String[] fileNames = JSDaemonAnalyzerLightTestCaseBase.getFileNamesForNFiles(fileCount, getTestName(false), getExtension());
    return defaultTest(fileNames);
  }

  protected String defaultTest(String... fileNames) {
    // Only the source files get the base path here; the expected prefix stays relative, because
    // getExpectedFile and createExpectedFileIfRequiredAndFail add the base path themselves.
    String[] namesWithPath = ContainerUtil.map2Array(fileNames, String.class, name -> getBasePath() + name);

    return doTest(namesWithPath, getTestName(false), -1, Check.Content);
  }

  protected String doTest(String testName, String ext, String expectedFilePrefix, Check check) {
    return doTest(testName, ext, expectedFilePrefix, -1, check);
  }

  protected String doTest(String testName, String ext, String expectedFilePrefix, int targetCount, Check check) {
    String fileName = getBasePath() + testName + "." + ext;
    return doTest(new String[]{fileName}, expectedFilePrefix, targetCount, check);
  }

  protected String doTest(String[] files, String expectedFilePrefix, Check check) {
    return doTest(files, expectedFilePrefix, -1, check);
  }

  /**
   * Core check: each position marker (or the caret) gets its own documentation lookup and check.
   * The returned value is the joined doc from the last marker processed that produced one, or null
   * for modes that never set it.
   */
  protected String doTest(String[] files, String expectedFilePrefix, int targetCount, Check check) {
    final CodeInsightTestFixture fixture = myFixture;
    final var psiFiles = fixture.configureByFiles(files);
    waitUntilFilesOpenedOnServer(psiFiles);

    // The marker extraction edits the document, so it runs in a write action; the result maps an
    // offset to a marker name, which may be null.
    final Map<Integer, String> markers = WriteAction.computeAndWait(
      () -> JSTestUtils.extractPositionMarkers(getProject(), fixture.getEditor().getDocument())
   );

    // With no markers, or with any unnamed marker, the current caret offset is added under a null
    // name. If the caret sits on a marker offset, that entry is replaced by the unnamed one.
    if (markers.isEmpty() || markers.containsValue(null)) {
      markers.put(ReadAction.computeBlocking(() -> fixture.getEditor().getCaretModel().getOffset()), null);
    }
    final AtomicReference<String> result = new AtomicReference<>();


    for (final Map.Entry<Integer, String> marker : markers.entrySet()) {
      // The caret is moved on the EDT and the move finishes before the background read action
      // below looks up the element at the same offset.
      ApplicationManager.getApplication().invokeAndWait(() -> {
        fixture.getEditor().getCaretModel().moveToOffset(marker.getKey());
      });

      JSTestUtils.runInBackgroundReadActionAndWait(() -> {
        final PsiElement originalElement = fixture.getFile().findElementAt(marker.getKey());

         // If the documentation manager finds no target and the caret is not inside a comment, the
         // leaf at the offset is used as the element.
         PsiElement element = findElement(originalElement);

         if (element == null) element = originalElement;

        final List<DocumentationTarget> targets = UtilKt.psiDocumentationTargets(element, originalElement);
        if (targetCount != -1) {
          assertEquals(targetCount, targets.size());
        }

        // Assumes at least one target and that the first one is PSI-based. An empty list or
        // another target type makes this line throw instead of failing an assertion.
        final PsiElementDocumentationTarget target = (PsiElementDocumentationTarget)targets.get(0);

        element = target.getTargetElement();

         // The provider is chosen from the resolved target element, not from the leaf under the
         // caret.
         final DocumentationProvider documentationProvider = DocumentationManager.getProviderFromElement(element);

        if (check == Check.Content || check == Check.ContentDetails || check == Check.ExternalContent || check == Check.NotNull || check == Check.Null) {
          DocumentationProvider.DocumentationParts docParts;
          // External content is wrapped as parts with empty details, so joinParts appends an empty
          // string and the fetched HTML comes back unchanged.
          if (check == Check.ExternalContent) {
            assertTrue("ExternalDocumentationProvider is expected", documentationProvider instanceof ExternalDocumentationProvider);
            final List<String> urls = documentationProvider.getUrlFor(element, originalElement);
            final String content = ((ExternalDocumentationProvider) documentationProvider).fetchExternalDocumentation(getProject(), element, urls, false);
            docParts = content != null ? new DocumentationProvider.DocumentationParts(content, "") : null;
          } else {
            docParts = documentationProvider.getDocumentationParts(element, originalElement);
          }
          if (check == Check.Content || check == Check.ContentDetails || check == Check.ExternalContent || check == Check.NotNull) {
            assertNotNull("generated doc is null", docParts);
            final String doc = joinParts(docParts);
            result.set(doc);

            if (check == Check.Content || check == Check.ContentDetails || check == Check.ExternalContent) {
              // ContentDetails compares only the main doc part here and the definition details
              // separately below. The other modes compare the joined text, with details placed
              // inside the definition block.
              doContentTest(getExpectedDataFileName(expectedFilePrefix, marker.getValue(), EXPECTED_TAIL), check == Check.ContentDetails? docParts.doc: doc);
              if (check == Check.ContentDetails) {
                final String details = docParts.definitionDetails;
                assertNotNull("generated doc details is null", details);
                doContentTest(getExpectedDataFileName(expectedFilePrefix, marker.getValue(), EXPECTED_DETAILS_TAIL), details);
              }
            }
          } else {
            // Null mode passes only when the provider returns no parts at all. An empty doc string
            // would still fail.
            assertNull("Expected to be null but was: " + joinParts(docParts), docParts);
          }
        }
        else if (check == Check.NoExternalDoc) {
          List<String> urls = documentationProvider.getUrlFor(element, originalElement);
          assertNull(urls);
        }
        else if (check == Check.NoExternalDocContent) {
          assertTrue("ExternalDocumentationProvider is expected", documentationProvider instanceof ExternalDocumentationProvider);
          List<String> urls = documentationProvider.getUrlFor(element, originalElement);
          assertNull(((ExternalDocumentationProvider)documentationProvider).fetchExternalDocumentation(getProject(), element, urls, false));
        }
        else if (check == Check.Url) {
          List<String> urls = documentationProvider.getUrlFor(element, originalElement);
          // The URL expected file ignores marker names and the additional prefix, so one
          // prefix.expected.html serves every marker.
          String expectedDataFileName = expectedFilePrefix + ".expected.html";

          boolean isUrlNullOrEmpty = urls == null || urls.isEmpty();

          if (!isUrlNullOrEmpty) {
            // Only the first URL is recorded and compared; any further URLs are ignored.
            createExpectedFileIfRequiredAndFail(expectedDataFileName, urls.get(0));
          }
          String expected = getExpectedFileText(expectedDataFileName).trim();
          assertEquals("Url does not match expected: ", expected, !isUrlNullOrEmpty ? urls.get(0) : null);
        }
        else {
          fail("Unexpected check: " + check);
        }
        return null;
      });
    }
    return result.get();
  }

  /**
   * Compares normalized actual output with the expected file after its expected="..." attributes,
   * NUL characters and CRLFs are removed.
   */
  private void doContentTest(@NotNull String expectedDataFileName, @NotNull String contentSource) {
    final String content = normalizeContent(contentSource);

     // An empty result never creates an expected file, so the expected file must already exist for
     // empty output.
     if (!content.isEmpty()) {
      createExpectedFileIfRequiredAndFail(expectedDataFileName, content);
    }
    final String expectedText = getExpectedFileText(expectedDataFileName);
    final String expectedToCompare = fixExpectedData(expectedText);

     if (!expectedToCompare.equals(content)) {
      // The error carries both texts and the expected file's path, so the failure can be shown as
      // a diff against that file.
      throw new FileComparisonFailedError("Documentation does not match expected (" + expectedDataFileName + ")", expectedToCompare, content, getExpectedFile(expectedDataFileName).getPath());
    }
    assertEquals("Documentation does not match expected (" + expectedDataFileName + ")", expectedToCompare, content);
  }

  private static @NotNull String normalizeContent(@NotNull String source) {
    String content = source.replaceAll("\r\n", "\n");
    if (content.contains("psi_element://")) {
      content = content.replaceAll("psi_element://[^\"']*([\\\\/])idea_test_([\\\\/])", "psi_element://TEST_DIR/");
    }
    return content;
  }

  /**
   * A named marker "m1" with prefix "Foo" gives "Foo_m1.html", and the tail is not used. Without a
   * name it gives "Foo" plus getExpectedDataFileAdditionalPrefix() plus the tail, e.g.
   * "Foo.expected.html".
   */
  private @NotNull String getExpectedDataFileName(@NotNull String expectedFilePrefix, @Nullable String markerName, @NotNull String expectedTail) {
    return markerName != null && !markerName.isEmpty() ?
           expectedFilePrefix + "_" + markerName + ".html" :
           expectedFilePrefix + getExpectedDataFileAdditionalPrefix() + expectedTail;
  }

  /**
   * Subclasses can return a suffix to keep separate expected files for unnamed markers, e.g. per
   * language variant.
   */
  protected @NotNull String getExpectedDataFileAdditionalPrefix() {
    return "";
  }

  /**
   * Static check for callers outside this hierarchy. Only the actual text has CRLFs normalized
   * here; the expected side goes through fixExpectedData, and the file may be created on the fly
   * by JSTestUtils.
   */
  public static void checkExpected(@NotNull String actual, String expectedPath) {
    actual = actual.replaceAll("\r\n", "\n");
    final String expectedText = JSTestUtils.getOrCreateExpectedFileText(expectedPath);
    final String expectedToCompare = fixExpectedData(expectedText);
    if (!expectedToCompare.equals(actual)) {
      throw new FileComparisonFailedError("Documentation does not match expected", expectedToCompare, actual, expectedPath);
    }
  }

  public static @NotNull String fixExpectedData(String expectedText) {
    // Each expected="..." attribute, with its surrounding spaces, becomes one space: `<a href="x"
    // expected="foo">` turns into `<a href="x" >`.
    String expectedToCompare = expectedText.replaceAll(EXPECTED_PATTERN, " ");
    expectedToCompare = expectedToCompare.replaceAll("\0", "");
    expectedToCompare = expectedToCompare.replaceAll("\r\n", "\n");
    return expectedToCompare;
  }

  /**
   * Writes the actual content as the new expected file and fails the test, so a missing file is
   * never compared silently. If the file already exists, or createNewFile reports false, nothing
   * happens.
   */
  private void createExpectedFileIfRequiredAndFail(@NotNull String expectedDataFileName, String content) {
    final File file = new File(getTestDataPath() + "/" + getBasePath() + expectedDataFileName);
    if (!file.exists()) {
      try {
        if (file.createNewFile()) {
          FileUtil.writeToFile(file, content);
          fail("Cannot find expected file test data, created");
        }
      }
      catch (IOException e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    }
  }

  protected String getExpectedFileText(@NotNull String expectedDataFileName) {
    return LoadTextUtil.loadText(getExpectedFile(expectedDataFileName)).toString();
  }

  private @NotNull VirtualFile getExpectedFile(@NotNull String expectedDataFileName) {
    return findVirtualFile(getBasePath() + expectedDataFileName);
  }

  protected @NotNull VirtualFile findVirtualFile(@NotNull String filePath) {
    String dir = getTestDataPath() + "/" + filePath;
    // Test data lies outside the project roots, so VFS access to the directory is granted for the
    // test's lifetime before the lookup.
    VfsRootAccess.allowRootAccess(myFixture.getTestRootDisposable(), dir);
    return VfsTestUtil.findFileByCaseSensitivePath(dir);
  }

  protected @NotNull PsiManager getPsiManager() {
    return PsiManager.getInstance(getProject());
  }

  /**
   * Scans anchors in a generated doc and resolves each non-http href through the provider. When
   * the anchor has an expected="name" attribute and a prefix is given, the linked element's doc is
   * compared with prefix_name.html. refCount -1 skips the count check.
   */
  protected void checkNavigation(String doc, int refCount, @Nullable String expectedFilePrefix, boolean checkAbsoluteURLs,
                                 PsiElement context) {
    Pattern linkPattern = Pattern.compile("<a(.*?href=\"([^\"]*)\".*?)>");
    Pattern expectedPattern = Pattern.compile(EXPECTED_PATTERN);
    Matcher m = linkPattern.matcher(doc);
    DocumentationProvider documentationProvider = getDocumentationProvider(context == null ? myFixture.getFile() : context);
    int count = 0;
    while (m.find()) {
      String ref = m.group(2);
      // Any href starting with "http", https included, is neither resolved nor counted.
      if (ref.startsWith("http")) {
        continue;
      }

      ref = StringUtil.trimStart(ref, "psi_element://");

      // Absolute non-http URLs are resolved only when checkAbsoluteURLs is set, but they are
      // counted either way.
      if (checkAbsoluteURLs || !BrowserUtil.isAbsoluteURL(ref)) {
        PsiElement docElement = documentationProvider.getDocumentationElementForLink(getPsiManager(), ref, context);
        assertNotNull(docElement);
        Matcher expectedMatcher = expectedPattern.matcher(m.group());
        if (expectedFilePrefix != null && expectedMatcher.find()) {
          String expectedDataFileName = expectedFilePrefix + "_" + expectedMatcher.group(1) + ".html";
          String generated = documentationProvider.generateDoc(docElement, null);
          compareWithExpected(expectedDataFileName, generated);
        }
      }
      count++;
    }
    if (refCount != -1) {
      assertEquals(refCount, count);
    }
  }

  /**
   * Unlike doContentTest, only expected="..." attributes are removed from the expected text; its
   * CRLFs and NULs stay, and only the generated text is line-normalized.
   */
  private void compareWithExpected(@NotNull String expectedDataFileName, @Nullable String generated) {
    createExpectedFileIfRequiredAndFail(expectedDataFileName, generated);
    String expectedText = getExpectedFileText(expectedDataFileName);
    expectedText = expectedText.replaceAll(EXPECTED_PATTERN, " ");
    String lineBreaks = generated.replaceAll("\r\n", "\n");
    if (!expectedText.equals(lineBreaks)) {
      throw new FileComparisonFailedError("Documentation does not match expected (" + expectedDataFileName + ")", expectedText, lineBreaks, getExpectedFile(expectedDataFileName).getPath());
    }
    assertEquals("Documentation does not match expected (" + expectedDataFileName + ")", expectedText, lineBreaks);
  }

  protected DocumentationProvider getDocumentationProvider(@NotNull PsiElement context) {
    return DocumentationManager.getProviderFromElement(context);
  }

  protected String doTest(String testName, String ext) {
    return doTest(testName, ext, -1);
  }

  protected String doTest(String testName, String ext, int targetCount) {
    return doTest(testName, ext, testName, targetCount, Check.Content);
  }

  /**
   * The link check runs with a null context, so the provider comes from the configured file and
   * links resolve without a context element.
   */
  protected void doTestWithLinkNavigationCheck(String ext, final int refCount) {
    final String doc = doTest(getTestName(false), ext);
    ReadAction.runBlocking(() -> {
      checkNavigation(doc, refCount, null, false, null);
    });

  }
  /**
   * Resolves what documentation should describe at the caret. If the manager finds nothing and the
   * leaf is inside a comment, a doc comment yields its owner and any other comment yields its
   * parent. Otherwise the result is null and callers fall back to the leaf.
   */
  protected PsiElement findElement(@NotNull PsiElement originalElement) {
    PsiElement element = DocumentationManager.getInstance(getProject())
      .findTargetElement(myFixture.getEditor(),
                         myFixture.getFile(),
                         originalElement);
    if (element != null) return element;
    PsiComment comment = PsiTreeUtil.getParentOfType(originalElement, PsiComment.class);
    if (comment == null) return null;
    return comment instanceof PsiDocCommentBase ? ((PsiDocCommentBase)comment).getOwner() : comment.getParent();
  }

  protected void doQuickNavigateTest() {
    doQuickNavigateTest(getTestName(false), getExtension());
  }

  protected void doQuickNavigateTest(String testName, String ext) {
    final String path = getBasePath() + testName + "." + ext;

    final var psiFile = myFixture.configureByFile(path);
    waitUntilFilesOpenedOnServer(new PsiFile[]{psiFile});

    doNavigateTestForConfigured(testName);
  }

  /**
   * Expects the fixture to be configured already; the quick-navigate text is compared with
   * testName.expected.html (plus any additional prefix).
   */
  protected void doNavigateTestForConfigured(String testName) {
    ReadAction.runBlocking(() -> {
      final String generated = getQuickNavigateText();
      final String expectedDataFileName = getExpectedDataFileName(testName, null, EXPECTED_TAIL);
      compareWithExpected(expectedDataFileName, generated);
    });
  }

  private @NotNull String getQuickNavigateText() {
    return getQuickNavigateText(myFixture);
  }

  /**
   * Builds the Ctrl-hover text in a non-blocking read action on the application pool and waits for
   * it. Interruption or failure is rethrown unchecked, and a null result becomes the literal
   * "(null)" so it can still be compared with a file.
   */
  public static @NotNull String getQuickNavigateText(CodeInsightTestFixture fixture) {
    String info;
    try {
      info = ReadAction.nonBlocking(() -> CtrlMouseHandler.getGoToDeclarationOrUsagesText(fixture.getEditor()))
        .submit(AppExecutorUtil.getAppExecutorService())
        .get();
    }
    catch (InterruptedException | ExecutionException e) {
      throw new RuntimeException(e);
    }

    if (info != null) {
      return UIUtil.getHtmlBodyWithoutPreWrapper(info);
    }
    return "(null)";
  }

  /**
   * Same lookup as doTest for the caret with no markers, but the provider is taken from the
   * element found before target resolution and the parts are built in a non-blocking read action.
   */
  public static @Nullable String getQuickDocumentationText(CodeInsightTestFixture fixture) {
    final PsiElement originalElement = getOriginalElement(fixture);
    final PsiElement element = getTargetElement(fixture, originalElement);
    final List<DocumentationTarget> targets = UtilKt.psiDocumentationTargets(element, originalElement);
    final var target = (PsiElementDocumentationTarget) targets.get(0);
    var targetElement = target.getTargetElement();
    final DocumentationProvider provider = DocumentationManager.getProviderFromElement(element);
    try {
      final String info = ReadAction.nonBlocking(() -> joinParts(provider.getDocumentationParts(targetElement, originalElement)))
        .submit(AppExecutorUtil.getAppExecutorService())
        .get();
      return info;
    }
    catch (InterruptedException | ExecutionException e) {
      throw new RuntimeException(e);
    }
  }

  private static PsiElement getTargetElement(CodeInsightTestFixture fixture, @NotNull PsiElement original) {
    PsiElement element = DocumentationManager.getInstance(fixture.getProject()).findTargetElement(fixture.getEditor(), fixture.getFile(), original);
    if (element == null) {
      element = original;
    }
    return element;
  }

  /**
   * Fails with a NullPointerException when no leaf exists at the caret, e.g. past the end of an
   * empty file.
   */
  private static @NotNull PsiElement getOriginalElement(CodeInsightTestFixture fixture) {
    return Objects.requireNonNull(fixture.getFile().findElementAt(fixture.getCaretOffset()));
  }

  @Override
  protected String getTestDataPath() {
    return JSTestUtils.getTestDataPath();
  }

  protected String testOne(final String fileName) {
    return testOne(fileName, null);
  }

  /**
   * Checks that inline documentation exists for the caret element and for the element the provider
   * maps the lookup object to (the caret element when null), and returns the latter. The provider
   * comes from the containing file, not from the resolved element.
   */
  protected String testOne(final String fileName, final Object lookupElement) {

     // Configured in a write action, then server opening is awaited before the read action
     // inspects the PSI.
     final PsiFile configuredFile = WriteAction.computeAndWait(() -> myFixture.configureByFile(getBasePath() + fileName));
     waitUntilFilesOpenedOnServer(new PsiFile[]{configuredFile});

    return ReadAction.computeBlocking(() -> {
      final PsiElement originalElement = myFixture.getFile().findElementAt(myFixture.getCaretOffset());
      PsiElement element = findElement(originalElement);
      DocumentationProvider provider = getDocumentationProvider(originalElement.getContainingFile());
      if (element == null) element = originalElement;
      assertNotNull("inline help", provider.generateDoc(element, originalElement));
      boolean testExtDoc = ourTestsWithExtDoc.contains(getTestName(false));
      if (testExtDoc) {
        assertNotNull("external help", provider.getUrlFor(element, originalElement));
      }
      final PsiElement docElement = provider.getDocumentationElementForLookupItem(getPsiManager(), lookupElement == null? element : lookupElement, originalElement);
      final String result = provider.generateDoc(docElement, originalElement);
      assertNotNull("inline help for lookup", result);
      if (testExtDoc) {
        assertNotNull("external help", provider.getUrlFor(docElement, originalElement));
      }
      return result;
    });
  }

  /**
   * Each bare name gets the base path and extension added, and testName is the expected-file
   * prefix; for example ["a","b"] with "ts" gives base+"a.ts" and base+"b.ts".
   */
  protected String doTest(String[] filenames, String ext, String testName) {
    String[] files = new String[filenames.length];
    for (int i = 0; i < filenames.length; i++) {
      String filename = filenames[i];
      files[i] = getBasePath() + filename + "." + ext;
    }
    return doTest(files, testName, -1, Check.Content);
  }

  /**
   * Resolves a documentation link relative to the element found at the caret and returns what it
   * points to. A null result fails the test.
   */
  protected @NotNull PsiElement doLinkTest(@NotNull String link) {
    var configuredFiles = myFixture.configureByFiles(getBasePath() + getTestName(false) + "." + getExtension());
    waitUntilFilesOpenedOnServer(configuredFiles);
    final PsiElement originalElement = myFixture.getFile().findElementAt(myFixture.getCaretOffset());

     PsiElement element = findElement(originalElement);
     DocumentationProvider provider = getDocumentationProvider(originalElement);
     PsiElement elementForLink = provider.getDocumentationElementForLink(getPsiManager(), link, element);
     assertNotNull(elementForLink);
     return elementForLink;
  }

  // Hook for subclasses; does nothing by default.
  protected void waitUntilFilesOpenedOnServer(PsiFile[] configuredFiles) {}

  /**
   * Builds the file-name fragment used in expected doc strings, e.g. file("a.ts") gives ` <span
   * style="">(a.ts)</span>`.
   */
  protected static String file(String fileName) {
    return " <span style=\"\">(" + fileName + ")</span>";
  }

  @Contract("null -> null; !null -> !null")
  private static @Nullable String joinParts(@Nullable DocumentationProvider.DocumentationParts parts) {
    if (parts == null) return null;
    String main = parts.doc;
    String details = parts.definitionDetails;
    if (details == null) return main;
    // quoteReplacement keeps any $ or \ in the details from being read as group references.
    return main.contains("</pre></div>") ? main.replaceFirst("</pre></div>", Matcher.quoteReplacement(details + "</pre></div>")) : main + details;
  }

  /**
   * Selects what doTest asserts. Content-type modes compare against files, NotNull and Null check
   * only whether parts exist, Url compares the first URL, and the NoExternal modes require no URL
   * list or no fetched content.
   */
  protected enum Check {
    Content,
    ContentDetails,
    ExternalContent,
    NotNull,
    Null,
    Url,
    NoExternalDoc,
    NoExternalDocContent
  }
}
