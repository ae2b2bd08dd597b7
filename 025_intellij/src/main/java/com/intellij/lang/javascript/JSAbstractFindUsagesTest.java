/*
 * Base class for JavaScript Find Usages tests. It loads test files into the fixture and runs Find
 * Usages in one of two ways: through the IDE action in doFindUsages, or through a direct
 * ReferencesSearch from the element at the caret. It then checks the results by element class,
 * parent class, parent text, containing file name or line. findUsages, defaultTest,
 * defaultTestForTwoFiles and defaultFindElements all go through doFindUsages, which fails the test
 * on dynamic usages unless the current test method carries the ExpectDynamicUsages option.
 * Subclasses supply getBasePath, which is appended to the shared test data root, and may override
 * getExtension to change the file suffix.
 */
package com.intellij.lang.javascript;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.find.FindManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.testFramework.TestApplicationManager;
import com.intellij.testFramework.TestDataProvider;
import com.intellij.usages.PsiElementUsageTarget;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageInfo2UsageAdapter;
import com.intellij.usages.UsageTarget;
import com.intellij.usages.UsageViewManager;
import com.intellij.usages.impl.UsageViewImpl;
import com.intellij.usages.rules.PsiElementUsage;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public abstract class JSAbstractFindUsagesTest extends TypeScriptTypeEngineTestCase {
  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // The rule-based data provider is registered against the test root disposable, so its lifetime
    // is bound to this test.
    TestApplicationManager.getInstance().setDataProvider(TestDataProvider.withRules(getProject()), getTestRootDisposable());
  }

  protected PsiReference @NotNull [] findElementAtCaret(String @NotNull ... files) {
    myFixture.configureByFiles(files);
    return doFindElementAtCaret();
  }

  protected PsiReference @NotNull [] findUsages(String @NotNull ... files) {
    // Usages that are not UsageInfo2UsageAdapter, or that have no reference, map to null and are
    // dropped by nonNull, so the array can be shorter than the usage collection.
    return  StreamEx.of(doFindUsages(files)).map(u -> u instanceof UsageInfo2UsageAdapter ? ((UsageInfo2UsageAdapter)u).getUsageInfo().getReference() : null).nonNull().toArray(PsiReference.EMPTY_ARRAY);
  }

  protected abstract String getBasePath();

  protected PsiReference @NotNull [] doFindElementAtCaret() {
    PsiElement referenceTo = findTargetElement();
    // allScope also covers library files. The false flag keeps the target's own use scope applied
    // on top of it.
    return ReferencesSearch.search(referenceTo, GlobalSearchScope.allScope(getProject()), false).toArray(PsiReference.EMPTY_ARRAY);
  }

  protected PsiElement @NotNull [] getLastSearchTargets() {
    UsageViewImpl usageView = (UsageViewImpl)UsageViewManager.getInstance(myFixture.getProject()).getSelectedUsageView();
    UsageTarget[] targets = usageView.getTargets();
    // Only targets that wrap a PSI element are kept; other target kinds are silently dropped. This
    // reads the usage view opened by an earlier action-based search.
    return StreamEx.of(targets).select(PsiElementUsageTarget.class).map(PsiElementUsageTarget::getElement).toArray(PsiElement.EMPTY_ARRAY);
  }

  protected PsiElement @NotNull [] defaultFindElements(int filesCount) {
    Collection<Usage> usageInfos = doFindUsages(JSTestUtils.getDefaultFileNames(filesCount, getExtension(), this::getTestName));
    // Each usage is cast to PsiElementUsage, so any other usage kind fails the test with a
    // ClassCastException.
    return ContainerUtil.map(usageInfos, usage -> ((PsiElementUsage)usage).getElement()).toArray(PsiElement[]::new);
  }

  private @NotNull PsiElement findTargetElement() {
    // Indexes are set up before the caret target is resolved and searched.
    JSTestUtils.initJSIndexes(getProject());

    // Accepts either a declaration whose name is under the caret or the element that a reference
    // at the caret resolves to. If neither exists, it falls back to an injected-language fragment.
    PsiElement referenceTo = TargetElementUtil.findTargetElement(myFixture.getEditor(), TargetElementUtil.ELEMENT_NAME_ACCEPTED | TargetElementUtil.REFERENCED_ELEMENT_ACCEPTED);
    if (referenceTo == null) referenceTo = JSTestUtils.findFromInjected(myFixture.getEditor(), myFixture.getFile());

    assertNotNull("Could not find target element", referenceTo);

    final boolean canFindUsage = FindManager.getInstance(getProject()).canFindUsages(referenceTo);
    assertTrue("Cannot find element in caret", canFindUsage);
    return referenceTo;
  }

  @Override
  protected String getTestDataPath() {
    return JSTestUtils.getTestDataPath() + getBasePath();
  }

  protected PsiReference @NotNull [] defaultTest() {
    return findUsages(getTestName(false) + "." + getExtension());
  }

  protected PsiReference @NotNull [] defaultTestForTwoFiles() {
    return findUsages(getTestName(false) + "." + getExtension(), getTestName(false) + "_2"+"."+getExtension());
  }

  protected @NotNull Collection<Usage> doFindUsages(String @NotNull ... fileNames) {
    Collection<Usage> usages = myFixture.testFindUsagesUsingAction(fileNames);
    // The option is looked up on the current test method by its name.
    boolean expectDynamicUsages = JSTestUtils.testMethodHasOption(getClass(), getTestName(false), JSTestOption.ExpectDynamicUsages);
    List<String> dynamicUsages = new SmartList<>();
    for (Usage usage : usages) {
      // Only adapters flagged as dynamic are collected, keeping their plain text for the failure
      // message.
      if (usage instanceof UsageInfo2UsageAdapter && ((UsageInfo2UsageAdapter)usage).getUsageInfo().isDynamicUsage()) {
        dynamicUsages.add(((UsageInfo2UsageAdapter)usage).getPlainText());
      }
    }
    // Both mismatches fail: the option is set but nothing dynamic was found, or the option is
    // absent but dynamic usages exist.
    if (expectDynamicUsages && dynamicUsages.isEmpty()) {
      fail("No dynamic usages found, please update test data.");
    }
    else if (!expectDynamicUsages && !dynamicUsages.isEmpty()) {
      fail("Dynamic usages found: \n" + StringUtil.join(dynamicUsages, "\n"));
    }
    return usages;
  }

  protected String getExtension() {
    return "js";
  }

  protected void assertClasses(PsiElement @NotNull [] psiReferenceList, Class<?> @NotNull ... filesToBeUsed) {
    // Only runtime classes are compared, so two different elements of the same class count as the
    // same expectation.
    List<Class<?>> actual = ContainerUtil.map(psiReferenceList, psiElement -> psiElement.getClass());
    JSTestUtils.assertSameElementsAndCounts(actual, filesToBeUsed);
  }

  protected void assertParentClasses(PsiElement @NotNull [] psiReferenceList, Class<?> @NotNull ... filesToBeUsed) {
    assertParentClasses(Arrays.asList(psiReferenceList), filesToBeUsed);
  }

  protected void assertParentClasses(@NotNull Collection<PsiElement> psiReferenceList, Class<?> @NotNull ... filesToBeUsed) {
    // Compares the classes of each element's parent, not of the element itself.
    List<Class<?>> actual = ContainerUtil.map(psiReferenceList, psiElement -> psiElement.getParent().getClass());
    JSTestUtils.assertSameElementsAndCounts(actual, filesToBeUsed);
  }

  protected void assertParentTexts(PsiReference @NotNull [] psiReferenceList, String @NotNull ... filesToBeUsed) {
    // Expected texts go into a set, so duplicates in filesToBeUsed collapse into one expectation.
    Set<String> set = ContainerUtil.newHashSet(filesToBeUsed);

    StringBuilder problems = new StringBuilder();

    for (PsiReference psiReference : psiReferenceList) {
      String parentText = psiReference.getElement().getParent().getText();
      // Each expected text is consumed once. With expected {"a()", "b()"} and parent texts "a()",
      // "a()", the second "a()" is reported as extra and "b()" as missing.
      if (!set.remove(parentText)) {
        problems.append("Extra usage found: ").append(parentText).append("\n");
      }
    }

    for (String string : set) {
      problems.append("Expected usage ").append(string).append(" wasn't found\n");
    }

    // All problems are gathered into one string so that a single failure lists every extra and
    // missing usage.
    assertEmpty(problems.toString());
  }

  protected void checkUsage(@NotNull Collection<Usage> usages, int line1Based, @NotNull Consumer<UsageInfo2UsageAdapter> checker) {
    int line0Based = line1Based - 1;
    boolean found = false;
    for (Usage usage : usages) {
      if (usage instanceof UsageInfo2UsageAdapter && ((UsageInfo2UsageAdapter)usage).getLine() == line0Based) {
        // A second match on the same line fails the test, even though the checker has already run
        // on the first match.
        if (found) {
          fail("Several references found at line "+line0Based);
          break;
        }
        found = true;
        checker.accept((UsageInfo2UsageAdapter)usage);
      }
    }
    if (!found) {
      fail("No references found at line "+line0Based);
    }
  }

  protected void checkDontUnstubOnLocalSearch(String @NotNull ... fileNames) {
    // Stub-to-AST switches are forbidden from here on, so any AST loading during the rest of the
    // test makes it fail.
    JSTestUtils.forbidStubAstSwitch(myFixture, this);

    // Every file is copied before gists are built and the first file is opened, so the first name
    // must be the file with the caret.
    for (String fileName : fileNames) {
      myFixture.copyFileToProject(fileName);
    }
    JSTestUtils.buildJSFileGists(getProject());
    myFixture.configureByFile(fileNames[0]);

    JSTestUtils.initJSIndexes(getProject());

    PsiElement referenceTo = myFixture.getElementAtCaret();
    assertNotNull(referenceTo);

    final boolean canFindUsage = FindManager.getInstance(getProject()).canFindUsages(referenceTo);
    assertTrue("Cannot find element in caret", canFindUsage);
    // The search is limited to the opened file, and exactly one reference must be found there.
    Collection<PsiReference> usages = ReferencesSearch.search(referenceTo, GlobalSearchScope.fileScope(myFixture.getFile()), false).findAll();
    assertEquals(1, usages.size());
  }

  protected void doTestFindUsages(@NotNull String configureBy, String @NotNull ... findUsagesIn) {
    myFixture.configureByFiles(configureBy);
    // No extra file names are passed; the file loaded just above is the one searched.
    PsiReference[] references = findUsages();
    List<String> list = ContainerUtil.map(references, ref -> ref.getElement().getContainingFile().getName());
    // This is only a containment check, so references in files not listed do not fail the test.
    assertContainsElements(list, findUsagesIn);
  }

  @SuppressWarnings("unchecked")
  protected void doTestFindUsages(@NotNull String configureBy,
                                  Class<? extends PsiElement> @NotNull ... findUsagesIn) {
    myFixture.configureByFiles(configureBy);
    PsiReference[] references = findUsages();
    PsiElement[] elements =
      ContainerUtil.map(references, ref -> ref.getElement()).toArray(PsiElement[]::new);
    // Unlike the overload above, this checks the class of every reference element, with counts
    // compared through assertClasses.
    assertClasses(elements, findUsagesIn);
  }
}
