/*
 * Hosts the shared gem wizard tab inside a wizard step, seeding its project name, location and
 * Ruby SDK from the WizardContext and writing the edited values back into it. The three values are
 * lazy properties of one PropertyGraph handed to GemWizardCommonTab, so the context is read only
 * when the tab first asks for each value. validate delegates to the tab's panel, and
 * updateDataModel must run after editing to copy the values back. Property initializers run before
 * the init block, so the SDK refresh happens after the tab is built.
 */
package org.jetbrains.plugins.ruby.java.gem.facet

import com.intellij.ide.util.projectWizard.ProjectWizardUtil
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.io.FileUtil

import javax.swing.JPanel

import org.jetbrains.plugins.ruby.gem.application.wizard.GemWizardSettings
import org.jetbrains.plugins.ruby.gem.application.wizard.ui.GemWizardCommonTab
import org.jetbrains.plugins.ruby.version.management.SdkRefresher

internal class GemWizardPluginTab(private val myContext: WizardContext,
                                  myLocalSettings: GemWizardSettings,
                                  myParentDisposable: Disposable) {
  private val myPropertyGraph = PropertyGraph()
  private val myProjectName = myPropertyGraph.lazyProperty {
    // With no project name in the context, a name based on "untitled" that does not clash with an
    // existing file in the project directory is used.
    myContext.projectName ?: ProjectWizardUtil.findNonExistingFileName(myContext.projectFileDirectory, "untitled", "")
  }
  private val myProjectLocation = myPropertyGraph.lazyProperty { myContext.projectFileDirectory }
  private val myRubySdk = myPropertyGraph.lazyProperty { myContext.projectJdk }
  private val myGemWizardCommonTab: GemWizardCommonTab = GemWizardCommonTab(
    myPropertyGraph, myProjectName, myProjectLocation, myRubySdk,
    myLocalSettings, myContext.isCreatingNewProject, myParentDisposable
  )
  private val myMainPanel by lazy {
    myGemWizardCommonTab.mainPanel
  }

  val mainPanel: JPanel
    get() = myMainPanel

  //-----------------------------------------------------------------------------------------------
  // Wizard Step implementation
  //
  fun validate(): List<ValidationInfo> = myMainPanel.validateAll()

  fun updateDataModel() {
    myContext.projectName = myProjectName.get()
    // The directory becomes location plus name, so location "base" and name "demo" give
    // "base/demo".
    myContext.projectFileDirectory =
      FileUtil.join(myProjectLocation.get(), myProjectName.get())
    myContext.projectJdk = myRubySdk.get()
  }

  init {
    SdkRefresher.refreshSdkIfNeeded(myContext)
  }
}
