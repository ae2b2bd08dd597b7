/*
 * Adapts the shared Puppet wizard form to a WizardContext. Name, location and Ruby SDK are seeded
 * lazily from the context into one PropertyGraph and handed to PuppetWizardCommonTab, which builds
 * and validates the panel; updateDataModel then copies the values back into the context.
 */
package com.intellij.lang.puppet.ruby.java.ide.project.idea

import com.intellij.ide.util.projectWizard.ProjectWizardUtil
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.lang.puppet.rubyShared.PuppetWizardCommonTab
import com.intellij.lang.puppet.rubyShared.PuppetWizardSettings
import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.io.FileUtil
import javax.swing.JPanel
import org.jetbrains.plugins.ruby.version.management.SdkRefresher

class PuppetWizardPluginTab(
    private val myContext: WizardContext,
    myLocalSettings: PuppetWizardSettings,
    myParentDisposable: Disposable,
) {
    private val myPropertyGraph: PropertyGraph = PropertyGraph()
    /**
     * When the context has no project name, falls back to a name derived from "untitled" that does
     * not yet exist in the project directory.
     */
    private val myProjectName: GraphProperty<String> = myPropertyGraph.lazyProperty {
        myContext.projectName
            ?: ProjectWizardUtil.findNonExistingFileName(myContext.projectFileDirectory, "untitled", "")
    }
    private val myProjectLocation: GraphProperty<String> =
        myPropertyGraph.lazyProperty(myContext::getProjectFileDirectory)
    private val myRubySdk: GraphProperty<Sdk?> =
        myPropertyGraph.lazyProperty { myContext.projectJdk }
    private val myGemWizardCommonTab: PuppetWizardCommonTab = PuppetWizardCommonTab(myPropertyGraph,
        myProjectName,
        myProjectLocation,
        myRubySdk,
        myLocalSettings,
        myContext.isCreatingNewProject,
        myParentDisposable)

    /**
     * Runs after the common tab is constructed but before the panel exists, since the panel is
     * only created lazily.
     */
    init {
        SdkRefresher.refreshSdkIfNeeded(myContext)
    }

    private val myMainPanel: DialogPanel by lazy { myGemWizardCommonTab.getMainPanel() }

    fun getMainPanel(): JPanel = myMainPanel

    /**
     * Calling this also builds the panel if getMainPanel was never called.
     */
    fun validate(): List<ValidationInfo> = myMainPanel.validateAll()

    fun updateDataModel() {
        myContext.projectName = myProjectName.get()
        // The project directory becomes the chosen location joined with the name; for example,
        // location "work" and name "demo" give "work/demo".
        myContext.projectFileDirectory = FileUtil.join(myProjectLocation.get(), myProjectName.get())
        myContext.setProjectJdk(myRubySdk.get())
    }
}
