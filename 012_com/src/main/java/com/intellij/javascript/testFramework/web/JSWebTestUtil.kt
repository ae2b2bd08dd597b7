/*
 * Runs find usages in web and JavaScript code-insight test fixtures, writes each usage as one
 * sorted line of text and compares that list with a gold file under testDataPath/gold. Usage
 * lookup first tries a poly symbol at the caret and falls back to the PSI element at the caret.
 * Other helpers write a package.json, copy node_modules folders from test data into the temp
 * project and then ask the node_modules manager to update libraries. The copy/paste helpers copy
 * in the editor, paste through the JS copy-paste service and then save all documents.
 */
@file:JvmName("JSWebTestUtil")

package com.intellij.javascript.testFramework.web

import com.intellij.find.findUsages.CustomUsageSearcher
import com.intellij.find.findUsages.FindUsagesOptions
import com.intellij.find.usages.impl.symbolSearchTarget
import com.intellij.javascript.nodejs.library.node_modules.NodeModulesDirectoryManager
import com.intellij.lang.javascript.findUsages.JSUsageViewElementsListener
import com.intellij.lang.javascript.pasteAndWaitJSCopyPasteService
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ProperTextRange
import com.intellij.openapi.util.io.FileUtil
import com.intellij.polySymbols.testFramework.LookupElementInfo
import com.intellij.polySymbols.testFramework.WebTestUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.SearchRequestCollector
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.SearchSession
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlTag
import com.intellij.testFramework.fixtures.CodeInsightTestFixture
import com.intellij.testFramework.fixtures.impl.CodeInsightTestFixtureImpl
import com.intellij.usageView.UsageInfo
import com.intellij.usages.Usage
import com.intellij.usages.UsageInfo2UsageAdapter
import com.intellij.util.CommonProcessors
import java.io.File
import kotlin.math.max
import kotlin.math.min

@JvmOverloads
fun CodeInsightTestFixture.usagesAtCaret(scope: SearchScope? = null): List<String> {
  // The poly-symbol path returns only when a symbol, its search target and a non-null findUsages
  // result all exist. Usages not wrapped in UsageInfo2UsageAdapter are dropped here.
  val polySymbol = WebTestUtil.polySymbolAtCaret(this)
  if (polySymbol != null) {
    val target = symbolSearchTarget(project, polySymbol)
    if (target != null) {
      WebTestUtil.findUsages(this, target)?.let { usages ->
        return usages.mapNotNull { (it as? UsageInfo2UsageAdapter)?.usageInfo }.asSequence().dumpToString()
      }
    }
  }
  val target = elementAtCaret
  // The fallback casts to CodeInsightTestFixtureImpl, so other fixture types throw here. Dynamic
  // JavaScript usages of the target are filtered out.
  val usages = (this as CodeInsightTestFixtureImpl).findUsages(target, scope).asSequence().filter {
    !JSUsageViewElementsListener.checkIfJavaScriptDynamicUsage(it, listOf(target))
  }
  return usages.dumpToString()
}

@JvmOverloads
fun CodeInsightTestFixture.fileUsages(scope: SearchScope? = null): List<String> {
  val psiElement = file
  val usages = ArrayList<UsageInfo>()

  (this as CodeInsightTestFixtureImpl).findUsages(file, scope).forEach {
    usages.add(it)
  }

  // Usages reported by custom usage searchers
  val collector = CommonProcessors.CollectProcessor<Usage>()
  // The fast track is seeded with the file itself. The scope is set only when one is given, so
  // otherwise the options keep their default scope.
  val findUsagesOptions = FindUsagesOptions(project)
  findUsagesOptions.isUsages = true
  findUsagesOptions.fastTrack = SearchRequestCollector(SearchSession(arrayOf(psiElement)))
  if (scope != null) {
    findUsagesOptions.searchScope = scope
  }
  for (searcher in CustomUsageSearcher.EP_NAME.extensionList) {
    searcher.processElementUsages(psiElement, collector, findUsagesOptions)
  }
  // Only adapter-wrapped usages carry a UsageInfo, so any other Usage a searcher reports is left
  // out of the result.
  for (usage in collector.results) {
    if (usage is UsageInfo2UsageAdapter) {
      usages.add(usage.usageInfo)
    }
  }
  return usages.asSequence().filterNot {
    JSUsageViewElementsListener.checkIfJavaScriptDynamicUsage(it, listOf(psiElement))
  }.dumpToString()
}

private fun Sequence<UsageInfo>.dumpToString(): List<String> {
  // The !! operators require every usage to have a file and an element. Sorting makes the output
  // independent of the order in which searchers report usages.
  return this.map { "<" + it.file!!.name + ":" + it.element!!.textRange + ":" + it.rangeInElement + (if (it.isNonCodeUsage) ":non-code" else "") + ">\t" + getElementText(it.element!!, it.rangeInElement) }.sorted().toList()
}

fun CodeInsightTestFixture.checkUsages(signature: String, goldFileName: String, strict: Boolean = true, scope: SearchScope? = null) {
  WebTestUtil.moveToOffsetBySignature(this, signature)
  val fileName = "gold/$goldFileName.txt"
  val projectRoot = File(testDataPath)
  // An empty gold file is created when it is missing, so checkListByFile always has a file to
  // read. The strict flag is passed inverted.
  FileUtil.createIfDoesntExist(File(projectRoot, fileName))
  WebTestUtil.checkListByFile(this, this.usagesAtCaret(scope).sorted(), fileName, !strict)
}

fun CodeInsightTestFixture.checkFileUsages(goldFileName: String, strict: Boolean = true, scope: SearchScope? = null) {
  val fileName = "gold/$goldFileName.txt"
  val projectRoot = File(testDataPath)
  FileUtil.createIfDoesntExist(File(projectRoot, fileName))
  WebTestUtil.checkListByFile(this, this.fileUsages(scope).sorted(), fileName, !strict)
}

fun CodeInsightTestFixture.createPackageJson(dependencies: Map<String, String>) {
  // Entries are joined with commas and names and versions are inserted without escaping. An empty
  // map yields an empty dependencies object.
  configureByText("package.json", """
    {
      "name": "test",
      "version": "0.0.1",
      "dependencies": {
        ${dependencies.asIterable().joinToString(",\n        ") { (name, version) -> "\"$name\": \"$version\"" }}
      }
    }
  """.trimIndent())
}

fun CodeInsightTestFixture.configureDependencies(testDataRoot: String,
                                                 defaultDependencies: Map<String, String> = emptyMap(),
                                                 vararg modules: WebFrameworkTestModule) {
  // An existing package.json is left untouched. Each module package maps to "*", and
  // defaultDependencies wins on a duplicate key because it is on the right of the plus, so
  // {"vue":"*"} + {"vue":"3.0"} gives "vue": "3.0".
  if (tempDirFixture.getFile("package.json") == null) {
    val deps = modules.asSequence()
      .flatMap { it.packageNames.asSequence() }
      .associateWith { "*" }
    createPackageJson(deps + defaultDependencies)
  }
  for (module in modules) {
    tempDirFixture.copyAll("$testDataRoot/node_modules/${module.folder}/", "node_modules")
  }
  // The update is requested after copying, so the libraries include the new node_modules content.
  forceReloadProjectRoots(project)
}

fun forceReloadProjectRoots(project: Project) {
  NodeModulesDirectoryManager.getInstance(project).requestLibrariesUpdate()
}

/**
 * For a file element, the range is clamped to the text, so a range 5..200 on a 100-char file takes
 * characters 5..100. Newlines become a literal \n so each usage stays on one line. Attribute text
 * is not escaped. In the other case the parent text is used when shorter than 80 chars, otherwise
 * the element text.
 */
private fun getElementText(element: PsiElement, rangeInElement: ProperTextRange?): String =
  if (element is PsiFile && rangeInElement != null) {
    val text = element.text
    text.substring(max(0, rangeInElement.startOffset), min(rangeInElement.endOffset, text.length)).replace("\n", "\\n")
  }
  else if (element is XmlTag) {
    element.name
  }
  else if (element is XmlAttribute) {
    element.text
  }
  else {
    val parent = element.parent.text
    ((if (parent.length < 80) parent else null) ?: element.text).replace("\n", "\\n")
  }

// Skips lookup elements declared in standard HTML schema files (.rnc / dtd)
val filterOutStandardHtmlSymbols: (LookupElementInfo) -> Boolean = { info: LookupElementInfo ->
  val symbol = info.lookupElement.psiElement?.containingFile?.name
  symbol == null || (!symbol.endsWith(".rnc") && !symbol.endsWith("dtd"))
}

/**
 * EditorCopy copies from the editor state set up for sourceFile, so the copy must run before the
 * destination is opened. Documents are saved after the paste so the files on disk match the
 * editor.
 */
fun CodeInsightTestFixture.configureAndCopyPaste(sourceFile: String, destinationFile: String) {
  configureFromTempProjectFile(sourceFile)
  performEditorAction("EditorCopy")
  configureFromTempProjectFile(destinationFile)
  pasteAndWaitJSCopyPasteService(this)

  WriteAction.runAndWait<RuntimeException> {
    FileDocumentManager.getInstance().saveAllDocuments()
  }
}

fun CodeInsightTestFixture.performCopyPaste(destinationSignature: String) {
  performEditorAction("EditorCopy")
  // The selection is collapsed before moving the caret, so the paste inserts at the signature
  // offset instead of replacing the selected text.
  editor.caretModel.primaryCaret.setSelection(0, 0)
  WebTestUtil.moveToOffsetBySignature(this, destinationSignature)
  pasteAndWaitJSCopyPasteService(this)

  WriteAction.runAndWait<RuntimeException> {
    FileDocumentManager.getInstance().saveAllDocuments()
  }
}
