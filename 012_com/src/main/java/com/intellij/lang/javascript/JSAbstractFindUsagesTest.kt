/*
 * Base class for JavaScript find-usages tests. It loads test files into the fixture, picks the
 * element at the caret and either searches references directly or runs the find-usages action,
 * then checks the results. Most paths go through doFindUsages, which runs the action and checks
 * dynamic usages against the test method's ExpectDynamicUsages option. The result is then mapped
 * to references or PSI elements for the assert helpers. Default file names come from the test name
 * plus the overridable extension, which is "js" unless a subclass changes it.
 */
package com.intellij.lang.javascript

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.find.FindManager
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.testFramework.TestApplicationManager
import com.intellij.testFramework.TestDataProvider
import com.intellij.usages.PsiElementUsageTarget
import com.intellij.usages.Usage
import com.intellij.usages.UsageInfo2UsageAdapter
import com.intellij.usages.UsageViewManager
import com.intellij.usages.impl.UsageViewImpl
import com.intellij.usages.rules.PsiElementUsage
import com.intellij.util.SmartList
import com.intellij.util.containers.ContainerUtil
import one.util.streamex.StreamEx
import java.util.function.Consumer

abstract class JSAbstractFindUsagesTest : TypeScriptNoServiceTestCase() {

    override fun setUp() {
        super.setUp()
        // Registering with testRootDisposable ties the provider's lifetime to the current test, so
        // it is removed at teardown.
        TestApplicationManager.getInstance().setDataProvider(TestDataProvider.withRules(project), testRootDisposable)
    }

    protected fun findElementAtCaret(vararg files: String): Array<PsiReference> {
        myFixture.configureByFiles(*files)
        return doFindElementAtCaret()
    }

    protected fun findUsages(vararg files: String): Array<PsiReference> {
        val usages = doFindUsages(*files)
        // Only UsageInfo2UsageAdapter usages yield a reference, and null references are dropped,
        // so the array can be shorter than the usage collection.
        return StreamEx.of(usages)
            .map { if (it is UsageInfo2UsageAdapter) it.usageInfo.reference else null }
            .nonNull()
            .toArray(PsiReference.EMPTY_ARRAY)
    }

    protected abstract override fun getBasePath(): String?

    protected fun doFindElementAtCaret(): Array<PsiReference> {
        // findTargetElement reads the fixture's editor, so the caller must configure files first;
        // findElementAtCaret does that before delegating here.
        val referenceTo = findTargetElement()
        val query = ReferencesSearch.search(referenceTo, GlobalSearchScope.allScope(project), false)
        return query.toArray(PsiReference.EMPTY_ARRAY)
    }

    protected val lastSearchTargets: Array<PsiElement>
        get() {
            // Valid only after a find-usages run has opened a usage view; if none is selected or
            // it is another implementation, the cast throws.
            val selectedUsageView = UsageViewManager.getInstance(myFixture.project).selectedUsageView as UsageViewImpl
            // Targets that are not PsiElementUsageTarget are skipped.
            return StreamEx.of(*selectedUsageView.targets)
                .select(PsiElementUsageTarget::class.java)
                .map { it.element }
                .toArray(PsiElement.EMPTY_ARRAY)
        }

    protected fun defaultFindElements(filesCount: Int): Array<PsiElement> {
        val extension: String? = this.extension
        // The lambda lets the helper call getTestName with either first-letter casing when it
        // builds the names for filesCount files.
        val defaultFileNames = JSTestUtils.getDefaultFileNames(filesCount, extension) { lowercaseFirstLetter: Boolean -> this.getTestName(lowercaseFirstLetter) }
        val usages = doFindUsages(*defaultFileNames)
        return usagesToPsiElements(usages)
    }

    protected fun defaultFindElements(dir: String, fileNames: List<String>): Array<PsiElement> {
        // Each name is prefixed with the directory, e.g. dir "a" and "b.js" give "a/b.js".
        val ss = fileNames
            .map { file: String -> dir + "/" + file }
            .toTypedArray()
        val usages = doFindUsages(*ss)
        return usagesToPsiElements(usages)
    }

    private fun usagesToPsiElements(usages: Collection<Usage>): Array<PsiElement> {
        return usages
            .mapNotNull { (it as PsiElementUsage).element }
            .toTypedArray()
    }

    private fun findTargetElement(): PsiElement {
        JSTestUtils.initJSIndexes(project)
        var referenceTo = TargetElementUtil.findTargetElement(
            myFixture.editor,
            TargetElementUtil.ELEMENT_NAME_ACCEPTED or TargetElementUtil.REFERENCED_ELEMENT_ACCEPTED
        )
        // If the editor lookup finds nothing, JSTestUtils.findFromInjected is tried before the
        // assertion.
        if (referenceTo == null) {
            referenceTo = JSTestUtils.findFromInjected(myFixture.editor, myFixture.file)
        }
        assertNotNull("Could not find target element", referenceTo)
        assertTrue(
            "Cannot find element in caret",
            FindManager.getInstance(project).canFindUsages(referenceTo!!)
        )
        return referenceTo
    }

    override fun getTestDataPath(): String? {
        // The subclass base path is appended with no separator added between the two parts.
        return JSTestUtils.getTestDataPath() + basePath
    }

    protected fun defaultTest(): Array<PsiReference> {
        // For a test method testFoo, getTestName(false) gives "Foo", so the file is "Foo.js" by
        // default.
        return findUsages(getTestName(false) + "." + extension)
    }

    protected fun defaultTestForTwoFiles(): Array<PsiReference> {
        // For testFoo the two files are "Foo.js" and "Foo_2.js".
        return findUsages(
            getTestName(false) + "." + extension,
            getTestName(false) + "_2." + extension
        )
    }

    protected fun doFindUsages(vararg fileNames: String): Collection<Usage> {
        val usages = myFixture.testFindUsagesUsingAction(*fileNames)
        // The option is looked up on the method matching the current test name, so each test opts
        // in separately.
        val expectDynamicUsages = JSTestUtils.testMethodHasOption(
            this.javaClass,
            getTestName(false),
            JSTestOption.ExpectDynamicUsages
        )
        // dynamic usages are only allowed when the test method declares that it expects them
        val dynamicUsages = SmartList<String>()
        for (usage in usages) {
            if (usage is UsageInfo2UsageAdapter && usage.usageInfo.isDynamicUsage) {
                dynamicUsages.add(usage.plainText)
            }
        }
        // Failure applies both ways: the option is set but nothing dynamic is found, or dynamic
        // usages appear without it, in which case their texts are listed one per line.
        if (expectDynamicUsages && dynamicUsages.isEmpty()) {
            fail("No dynamic usages found, please update test data.")
        } else if (!expectDynamicUsages && !dynamicUsages.isEmpty()) {
            fail("Dynamic usages found: \n" + StringUtil.join(dynamicUsages, "\n"))
        }
        return usages
    }

    protected open val extension: String?
        get() = "js"

    protected fun assertClasses(elements: Array<PsiElement>, vararg classes: Class<*>) {
        // Runtime classes are compared exactly, so a subclass instance does not match its
        // superclass.
        val classList = elements.map { it.javaClass }
        JSTestUtils.assertSameElementsAndCounts(classList, *classes)
    }

    protected fun assertParentClasses(elements: Array<PsiElement>, vararg parentClasses: Class<*>) {
        assertParentClasses(elements.toList(), *parentClasses)
    }

    protected fun assertParentClasses(elements: Collection<PsiElement>, vararg parentClasses: Class<*>) {
        val parentClassList = elements.stream()
            .map { obj: PsiElement -> obj.parent }
            .map { obj: PsiElement? -> obj!!.javaClass }
            .toList()
        JSTestUtils.assertSameElementsAndCounts(parentClassList, *parentClasses)
    }

    protected fun assertParentTexts(references: Array<PsiReference>, vararg parentTexts: String) {
        // Duplicate expected texts collapse into one entry, so two references with the same parent
        // text against one expected text report the second as extra.
        val set = ContainerUtil.newHashSet(*parentTexts)
        val problems = StringBuilder()
        for (reference in references) {
            val referenceText = reference.element.parent.text
            if (!set.remove(referenceText)) {
                problems.append("Extra usage found: ").append(referenceText).append("\n")
            }
        }
        for (parentText in set) {
            problems.append("Expected usage ").append(parentText).append(" wasn't found\n")
        }
        // Both kinds of mismatch go into one message, and the assertion passes only when no
        // problem text was collected.
        assertEmpty(problems.toString())
    }

    protected fun checkUsage(
        usages: Collection<Usage>, oneBasedLineNumber: Int,
        checker: Consumer<UsageInfo2UsageAdapter>
    ) {
        val line = oneBasedLineNumber - 1
        var found = false
        for (usage in usages) {
            if (usage is UsageInfo2UsageAdapter && usage.getLine() == line) {
                // A second usage on the same line fails the test; the checker has already run on
                // the first one.
                if (found) {
                    fail("Several references found at line $line")
                    break
                }
                found = true
                checker.accept(usage)
            }
        }
        if (!found) {
            fail("No references found at line $line")
        }
    }

    protected fun checkDontUnstubOnLocalSearch(vararg files: String) {
        // Stub-to-AST switching is forbidden before any file is loaded, so the search below must
        // work from stubs and indexes.
        JSTestUtils.forbidStubAstSwitch(myFixture, this)
        for (file in files) {
            myFixture.copyFileToProject(file)
        }
        JSTestUtils.buildJSFileGists(project)
        // The first file is the one opened in the editor, so at least one file name is required.
        myFixture.configureByFile(files[0])
        JSTestUtils.initJSIndexes(project)
        val referenceTo = myFixture.elementAtCaret
        assertNotNull(referenceTo)
        assertTrue(
            "Cannot find element in caret",
            FindManager.getInstance(project).canFindUsages(referenceTo)
        )
        // The search is limited to the opened file and must return exactly one reference.
        val query = ReferencesSearch.search(referenceTo, GlobalSearchScope.fileScope(myFixture.file), false)
        val references = query.toArray(PsiReference.EMPTY_ARRAY)
        assertEquals(1, references.size)
    }

    protected fun doTestFindUsages(configureBy: String, vararg findUsagesIn: String) {
        myFixture.configureByFiles(configureBy)
        // findUsages is called with no file names, after configureBy has been loaded into the
        // fixture.
        val references = findUsages()
        val result = references.map { it.element.containingFile.name }
        // Only containment is checked: extra files in the result do not fail the test.
        assertContainsElements(result, *findUsagesIn)
    }

    protected fun doTestFindUsages(configureBy: String, vararg findUsagesIn: Class<out PsiElement>) {
        myFixture.configureByFiles(configureBy)
        val references = findUsages()
        val elements = references.map { it.element }.toTypedArray()
        // Unlike the overload above, this compares the exact classes and counts of the usage
        // elements.
        assertClasses(elements, *findUsagesIn)
    }
}
