/*
 * Registers JavaScript in the new-project wizard, offered only in IDEA Ultimate, and supplies a
 * step with an "add sample code" checkbox that then builds a web module. The checkbox value lives
 * in a property saved under a storage key, so the last choice is restored on the next wizard run.
 * After the module is committed, the file work waits until the project is initialized. It then
 * creates package.json and, if chosen, hello.js in one write command, marks them for silent Git
 * adding, and opens hello.js afterwards.
 */
package com.intellij.lang.javascript

import com.intellij.ide.projectWizard.NewProjectWizardCollector.BuildSystem
import com.intellij.ide.util.EditorHelper
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.ide.wizard.AbstractNewProjectWizardStep
import com.intellij.ide.wizard.LanguageNewProjectWizard
import com.intellij.ide.wizard.NewProjectWizardLanguageStep
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings
import com.intellij.openapi.GitSilentFileAdderProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.module.WebModuleBuilder
import com.intellij.openapi.observable.util.bindBooleanStorage
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiManager
import com.intellij.ui.UIBundle
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.whenStateChangedFromUi
import com.intellij.util.ArrayUtil
import com.intellij.util.PlatformUtils

class JavascriptNewProjectWizard : LanguageNewProjectWizard {
    override val name: String
        get() = "JavaScript"

    override val ordinal: Int
        get() = 300

    override fun isEnabled(context: WizardContext): Boolean = PlatformUtils.isIdeaUltimate()

    override fun createStep(parent: NewProjectWizardLanguageStep) = Step(parent)

    class Step(private val parent: NewProjectWizardLanguageStep): AbstractNewProjectWizardStep(parent) {

        // Defaults to true; addSampleCode reads and writes through this property, so setupProject
        // sees what the checkbox last held.
        private val addSampleCodeProperty =
            propertyGraph.property(true).bindBooleanStorage("NewProjectWizard.addSampleCodeState")
        private var addSampleCode by addSampleCodeProperty

        override fun setupUI(builder: Panel) {
            with(builder) {
                row {
                    checkBox(UIBundle.message("label.project.wizard.new.project.add.sample.code"))
                        .bindSelected(addSampleCodeProperty)
                        .whenStateChangedFromUi { BuildSystem.logAddSampleCodeChanged(this@Step, it) }
                }
            }
        }

        override fun setupProject(project: Project) {
            val builder = WebModuleBuilder()
            builder.name = parent.name
            // For example, path "/home/p" and name "demo" give the content root "/home/p/demo".
            builder.contentEntryPath = "${parent.path}/${parent.name}"
            val modules = builder.commit(project)
            // If the builder committed no modules, there is no directory to fill, so nothing more
            // is done.
            if (modules.isEmpty()) return
            StartupManager.getInstance(project).runWhenProjectIsInitialized {
                val module = modules.first()
                val rootManager = ModuleRootManager.getInstance(module)
                // Falls back to the first content root; with neither, the deferred task ends
                // without creating files.
                val moduleDir = ProjectUtil.guessModuleDir(module) ?: ArrayUtil.getFirstElement(rootManager.contentRoots) ?: return@runWhenProjectIsInitialized
                val psiDirectory = PsiManager.getInstance(project).findDirectory(moduleDir) ?: return@runWhenProjectIsInitialized
                val gitSilentFileAdder = GitSilentFileAdderProvider.create(project)

                try {
                    WriteCommandAction.runWriteCommandAction(project,null, null, {
                        PackageJsonUtil.createPackageJson(psiDirectory, false)
                        gitSilentFileAdder.markFileForAdding(psiDirectory.virtualFile)

                        if (addSampleCode) {
                            val helloFile = psiDirectory.virtualFile.findOrCreateChildData(this, "hello.js")
                            gitSilentFileAdder.markFileForAdding(helloFile)

                            // Without a PSI file the write action stops here, leaving hello.js
                            // created but empty and unopened.
                            val psiFile = PsiManager.getInstance(project).findFile(helloFile) ?: return@runWriteCommandAction
                            // The trailing semicolon follows the JavaScript code style resolved
                            // for this file.
                            VfsUtil.saveText(helloFile, "console.log(\"hello\")" + JSCodeStyleSettings.getSemicolon(psiFile))

                            // Open helloFile later, outside of the write command
                            ApplicationManager.getApplication().invokeLater {
                                EditorHelper.openInEditor(psiFile)
                            }
                        }
                    })
                } finally {
                    // Runs in finally so the marked files are handed to Git even if the write
                    // command throws.
                    gitSilentFileAdder.finish()
                }
            }
        }
    }
}
