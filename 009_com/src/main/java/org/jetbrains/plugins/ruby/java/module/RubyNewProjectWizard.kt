/*
 * Adds Ruby as a language in the new-project wizard, with a step offering a Ruby SDK chooser and
 * an "add sample code" checkbox. The step keeps both choices in its property graph and reads them
 * again in setupProject. That method builds a RubyModuleBuilder whose content root is the parent
 * step's path joined with its name, applies it to the project and, if the checkbox is set, later
 * creates lib/hello.rb from an internal file template.
 */
package org.jetbrains.plugins.ruby.java.module

import com.intellij.CommonBundle
import com.intellij.ide.JavaUiBundle
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.ide.wizard.AbstractNewProjectWizardStep
import com.intellij.ide.wizard.LanguageNewProjectWizard
import com.intellij.ide.wizard.NewProjectWizardLanguageStep
import com.intellij.ide.wizard.UIWizardUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ui.configuration.sdkComboBox
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.ui.UIBundle
import com.intellij.ui.dsl.builder.COLUMNS_MEDIUM
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.layout.ValidationInfoBuilder

import java.io.IOException

import javax.swing.JComponent

import org.jetbrains.plugins.ruby.RBundle
import org.jetbrains.plugins.ruby.version.management.SdkRefresher

class RubyNewProjectWizard: LanguageNewProjectWizard {
    override val name: String = "Ruby"
    override val ordinal: Int = 800

    override fun createStep(parent: NewProjectWizardLanguageStep): Step = Step(parent)

    class Step(private val parent: NewProjectWizardLanguageStep) : AbstractNewProjectWizardStep(parent) {
        // Starts as null until an SDK is picked; the sdk delegate below and the apply-time
        // validation both read this property.
        internal val sdkProperty = propertyGraph.property<Sdk?>(null)
        private val addSampleCode = propertyGraph.property(false)

        val sdk by sdkProperty

        override fun setupUI(builder: Panel) {
            SdkRefresher.refreshSdkIfNeeded(context)
            builder.row(RBundle.message("sdk.ruby.new.wizard.label")) {
                sdkComboBox(context, sdkProperty, FACET_ID.stringId, RBundle.message("sdk.ruby.new.wizard.label"))
                    .validationOnApply { validateRubySdk(sdkProperty, it) }
                    .columns(COLUMNS_MEDIUM)
                    .component
            }
            builder.row {
                checkBox(UIBundle.message("label.project.wizard.new.project.add.sample.code"))
                    .bindSelected(addSampleCode)
            }
        }

        // With no SDK chosen, a Yes/No warning dialog is shown with No (index 1) as the default.
        // Only Yes (0) lets the step pass with no SDK; No or closing the dialog returns an error
        // on the combo box. With an SDK chosen, no dialog appears.
        private fun validateRubySdk(sdkProperty: ObservableProperty<Sdk?>, component: JComponent): ValidationInfo? {
            if (sdkProperty.get() == null) {
                val message = JavaUiBundle.message("prompt.confirm.project.no.jdk")
                val title = JavaUiBundle.message("title.no.jdk.specified")
                val buttons = arrayOf(CommonBundle.getYesButtonText(), CommonBundle.getNoButtonText())
                if (Messages.showDialog(message,
                    title,
                    buttons,
                    1, Messages.getWarningIcon()) != 0) {
                    return ValidationInfoBuilder(component).error(JavaUiBundle.message("title.no.jdk.specified"))
                }
            }
            return null
        }

        override fun setupProject(project: Project) {
            val builder = RubyModuleBuilder().also {
                // The parent path "base" and name "demo" give the content root "base/demo".
                it.contentEntryPath = parent.path + "/" + parent.name
                it.name = parent.name
                it.moduleJdk = sdk
            }

            UIWizardUtil.setupProjectFromBuilder(this, project, builder)

            if (addSampleCode.get()) {
                // contentEntryPath was set in the also block above, so the non-null assertion
                // holds here.
                createHelloWorldFile(project, builder.contentEntryPath!!)
            }
        }

        private fun createHelloWorldFile(project: Project, contentRoot: String) {
            // File creation is queued to run later on the UI thread, inside a write action as the
            // VFS needs for changes.
            ApplicationManager.getApplication().invokeLater {
                WriteAction.run<Throwable> {
                    try {
                        // If the lib directory can't be created, the call returns null and the
                        // sample file is skipped without error.
                        val libDirectory = VfsUtil.createDirectoryIfMissing("$contentRoot/lib") ?: return@run
                        // An existing hello.rb is reused, and saveText then replaces its content
                        // with the template text.
                        val file = libDirectory.findOrCreateChildData(this, "hello.rb")
                        val text = FileTemplateManager.getInstance(project).getInternalTemplate("Ruby Sample Code.rb").text
                        VfsUtil.saveText(file, text)
                    } catch (e: IOException) {
                        // IOExceptions are only logged at info level, so the user gets no notice
                        // that the sample file is missing.
                        LOG.info(e)
                    }
                }
            }
        }
    }

    private companion object {
        private val LOG = Logger.getInstance(RubyNewProjectWizard::class.java)
    }
}
