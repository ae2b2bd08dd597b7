/*
 * Builds the Puppet new-project form from the shared name, location and SDK rows plus author and
 * module name fields, all backed by graph properties. Every property change is mirrored into
 * PuppetWizardSettings. The two text validators read those settings rather than the properties, so
 * validation depends on the mirroring registered at construction. The panel is built once, on the
 * first getMainPanel call.
 */
package com.intellij.lang.puppet.rubyShared

import com.intellij.lang.puppet.PuppetBundle
import com.intellij.lang.puppet.ide.actions.CreatePuppetModuleAction
import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import org.jetbrains.plugins.ruby.gem.ui.addProjectNameLocationSdkRows
import org.jetbrains.plugins.ruby.gem.ui.withVisualPadding

class PuppetWizardCommonTab(
    propertyGraph: PropertyGraph,
    private val myProjectName: GraphProperty<String>,
    private val myProjectLocation: GraphProperty<String>,
    private val myRubySdk: GraphProperty<Sdk?>,
    private val myLocalSettings: PuppetWizardSettings,
    private val isCreatingNewProject: Boolean,
    private val myParentDisposable: Disposable,
) {

    /**
     * Defaults come from readAuthorDefaultName and readModuleDefaultName and are computed only
     * when first read.
     */
    private val myAuthorName: GraphProperty<String> = propertyGraph.lazyProperty { readAuthorDefaultName() }
    private val myModuleName: GraphProperty<String> = propertyGraph.lazyProperty { readModuleDefaultName() }

    private val myMainPanel: DialogPanel by lazy(::createMainPanel)

    /**
     * These listeners keep myLocalSettings current. validateAuthorName and validateModuleName
     * check the settings copies, so dropping a listener would make validation see stale values.
     */
    init {
        myProjectName.afterChange { myLocalSettings.projectName = it }
        myProjectLocation.afterChange { myLocalSettings.projectLocation = it }
        myRubySdk.afterChange { myLocalSettings.sdk = it }

        myAuthorName.afterChange { myLocalSettings.authorName = it }
        myModuleName.afterChange { myLocalSettings.moduleName = it }
    }

    fun getMainPanel(): DialogPanel = myMainPanel

    /**
     * Validators are registered against myParentDisposable, so their lifetime follows the parent
     * rather than this object.
     */
    private fun createMainPanel(): DialogPanel = panel {
        addProjectNameLocationSdkRows(
            myProjectName, myProjectLocation, myRubySdk, applicationMode = false, isCreatingNewProject
        ).invoke(this)
        row(PuppetBundle.message("puppet.project.dialog.username")) {
            textField()
                .bindText(myAuthorName)
                .validationOnInput { validateAuthorName()?.let { message -> error(message) } }
        }
        row(PuppetBundle.message("puppet.project.dialog.module.name")) {
            textField()
                .bindText(myModuleName)
                .validationOnInput { validateModuleName()?.let { message -> error(message) } }
        }
    }.withVisualPadding().also { it.registerValidators(myParentDisposable) }

    /**
     * Returns the localized error when the author name fails PUPPET_USER_NAME_PATTERN as a
     * whole-string match (matches, not find), or null when it is valid.
     */
    private fun validateAuthorName(): @NlsContexts.DialogMessage String? =
        if (!CreatePuppetModuleAction.PUPPET_USER_NAME_PATTERN.matcher(myLocalSettings.authorName).matches())
            PuppetBundle.message("puppet.project.dialog.error.username")
        else
            null


    /**
     * Applies the same rule to the module name with PUPPET_MODULE_NAME_PATTERN; null means no
     * error is shown.
     */
    private fun validateModuleName(): @NlsContexts.DialogMessage String? =
        if (!CreatePuppetModuleAction.PUPPET_MODULE_NAME_PATTERN.matcher(myLocalSettings.moduleName).matches())
            PuppetBundle.message("puppet.project.dialog.error.module.name")
        else
            null
}
