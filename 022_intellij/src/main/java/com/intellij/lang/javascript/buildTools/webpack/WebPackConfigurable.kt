/*
 * Settings page for choosing the webpack configuration file. The field shows the path in effect,
 * stored or detected, in the platform's separator form. Applying passes the trimmed text to the
 * manager through loadState.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.LabeledComponent
import com.intellij.openapi.ui.TextBrowseFolderListener
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.io.FileUtil
import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class WebPackConfigurable(val project : Project) : SearchableConfigurable, Configurable.NoScroll {
    val configPath = TextFieldWithBrowseButton();
    override fun getId()= "settings.webpack"
    override fun getHelpTopic() = "procedures.webpack"

    /**
     * Compares in system-dependent form because that is the form reset() writes into the field. An
     * unchanged page therefore reports no modification.
     */
    override fun isModified() = FileUtil.toSystemDependentName(WebPackConfigManager.instance(project).configPathOrDefault) != configPath.text
    override fun getDisplayName() = "webpack"

    override fun createComponent(): JComponent? {
        val component = LabeledComponent.create(configPath, "webpack configuration file:")
        // only script files are offered as webpack configurations
        val descriptor = FileChooserDescriptor(true, false, false, false, false,
                false).withFileFilter { it.extension == "js" || it.extension == "ts" }
        configPath.addBrowseFolderListener(TextBrowseFolderListener(descriptor, project));
        (configPath.textField as JBTextField).emptyText.text = "path to webpack configuration file"

        val panel = JPanel(BorderLayout())
        panel.add(component, BorderLayout.NORTH)
        return panel
    }

    override fun apply() {
        val path = configPath.text.trim()
        val instance = WebPackConfigManager.instance(project)
        // A blank field becomes null, so the manager falls back to the detected default.
        val configuration = WebPackConfiguration(if (path.isEmpty()) null else path)
        instance.loadState(configuration)
    }

    override fun reset() {
        // Shows the default path when nothing is stored, or an empty field if no default exists.
        configPath.text = FileUtil.toSystemDependentName(WebPackConfigManager.instance(project).configPathOrDefault);
    }

}
