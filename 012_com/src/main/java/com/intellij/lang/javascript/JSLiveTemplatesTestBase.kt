/*
 * Base for live template tests that expand a template in the fixture's editor and compare the
 * outcome with an "_after" file. A test opens its files, invokes the template, and steps through
 * every variable segment, giving each segment index to a callback. It then waits for import
 * coroutines and checks the result. Template testing mode is switched on in setUp for the
 * fixture's disposable.
 */
package com.intellij.lang.javascript

import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateActionContext
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.codeInsight.template.impl.InvokeTemplateAction
import com.intellij.codeInsight.template.impl.TemplateImpl
import com.intellij.codeInsight.template.impl.TemplateManagerImpl
import com.intellij.codeInsight.template.impl.TemplateSettings
import com.intellij.codeInsight.template.impl.TemplateState
import com.intellij.lang.ecmascript6.psi.impl.JSImportsCoroutineScope
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.testFramework.fixtures.BasePlatformTestCase
import com.intellij.testFramework.utils.coroutines.waitCoroutinesBlocking
import com.intellij.util.Consumer

abstract class JSLiveTemplatesTestBase : BasePlatformTestCase() {
  abstract override fun getBasePath(): String

  override fun setUp() {
    super.setUp()
    // Ties template testing mode to the fixture's disposable, so it lasts only for this test.
    TemplateManagerImpl.setTemplateTesting(myFixture.testRootDisposable)
  }

  protected fun runTemplateTest(testName: String, ext: String, templateText: String?) {
    val templateManager = TemplateManager.getInstance(project)
    // Builds a template with a single variable, a, whose expression is templateText and default is
    // "zzz", and which is always stopped at. The file checked is basePath + testName + "." + ext.
    val template = templateManager.createTemplate("", "", "\$a\$")
    template.addVariable("a", templateText, "zzz", true)
    doTest(template, { _ -> }, "$basePath$testName.$ext")
  }

  protected fun doTest(template: Template?, segmentHandler: Consumer<Int>, vararg files: String) {
    myFixture.configureByFiles(*files)
    runTemplateAndCheckResult(template, segmentHandler, *files)
  }

  private fun runTemplateAndCheckResult(
    template: Template?,
    segmentHandler: Consumer<Int>,
    vararg files: String,
  ) {
    val action = InvokeTemplateAction(template as TemplateImpl?, myFixture.editor, getProject(), HashSet())
    action.perform()
    val state: TemplateState? = TemplateManagerImpl.getTemplateState(myFixture.editor)
    // The callback sees indices 0, 1, 2 and so on before each nextTab. If the template finished at
    // once, or no state exists, the callback is never called.
    var segmentIndex = 0
    while (state != null && !state.isFinished) {
      segmentHandler.consume(segmentIndex)
      WriteCommandAction.runWriteCommandAction(null) { state.nextTab() }
      segmentIndex++
    }
    waitCoroutinesBlocking(JSImportsCoroutineScope.get(project))
    // The expected file is derived from files[0] only, so "foo.js" becomes "foo_after.js".
    myFixture.checkResultByFile("${FileUtilRt.getNameWithoutExtension(files[0])}_after.${files[0].substring(files[0].lastIndexOf('.') + 1)}")
  }

  protected fun checkTemplateApplicability(template: Template, expectedIsApplicable: Boolean) {
    val context: TemplateActionContext = TemplateActionContext.expanding(myFixture.file, myFixture.editor)
    // Templates are listed as applicable at the caret once a dummy identifier has been inserted
    // there.
    val applicableTemplates = TemplateManagerImpl.listApplicableTemplateWithInsertingDummyIdentifier(context)
    if (expectedIsApplicable) {
      BasePlatformTestCase.assertContainsElements(applicableTemplates, template)
    }
    else {
      BasePlatformTestCase.assertDoesntContain(applicableTemplates, template)
    }
  }

  protected fun doTest(templateName: String?, extension: String, group: String?) {
    // The template comes from the global settings by name and group. The test file is named from
    // getTestName(false), and the template must be applicable at the caret before it is run.
    val template: Template? = TemplateSettings.getInstance().getTemplate(templateName, group)
    BasePlatformTestCase.assertNotNull(template)
    val files = arrayOf("$basePath${getTestName(false)}.$extension")
    myFixture.configureByFiles(*files)
    checkTemplateApplicability(template!!, true)
    runTemplateAndCheckResult(template, { _ -> }, *files)
  }
}
