/*
 * Builds a form for choosing a test run scope kind with radio buttons, showing the settings view
 * for the chosen kind underneath. Each kind's view is created on first use and cached, so
 * switching kinds keeps whatever was typed into each view. The selected radio button is the only
 * record of the current kind: getScope reads it and lets that kind's view fill a scope builder,
 * while resetEditorFrom selects the stored kind and resets every kind's view from the same scope.
 * The directory kind gets a button only when withDirectory is true.
 */
package com.intellij.javascript.testing.runScope

import com.intellij.openapi.project.Project
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.util.EnumMap
import javax.swing.Box
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JRadioButton

internal class JsTestRunScopeComponent(
  private val project: Project,
  private val longestLabelWidth: Int,
  private val withDirectory: Boolean,
) {

  /**
   * Holds only the kinds that got a button; the ButtonGroup keeps at most one of them selected,
   * and that selection is the component's current kind.
   */
  private val radioButtonMap: MutableMap<JsTestRunScopeKind, JRadioButton> = EnumMap(JsTestRunScopeKind::class.java)
  /**
   * Filled lazily by getScopeKindView; a view is never replaced once created, so its field values
   * survive switching to another kind and back.
   */
  private val scopeKindViewMap: MutableMap<JsTestRunScopeKind, JsTestRunScopeView> = EnumMap(JsTestRunScopeKind::class.java)
  /**
   * Shows the current kind's view in its CENTER slot, swapped by setCenterBorderLayoutComponent.
   */
  private val selectedScopeKindPanel = JPanel(BorderLayout())

  val component: JComponent = run {

    val scopeKindPanel = createScopeKindRadioButtonPanel()
    FormBuilder()
      .addComponent(scopeKindPanel)
      .addComponent(selectedScopeKindPanel)
      .panel
  }

  /**
   * With no button selected, the builder gets neither a kind nor view data, so the result is
   * whatever Builder.build produces by default.
   */
  fun getScope(): JsTestRunScope {
    val builder = JsTestRunScope.Builder()
    val scopeKind = scopeKind
    if (scopeKind != null) {
      builder.setKind(scopeKind)
      // Only the selected kind's view writes into the builder; edits in the other cached views are
      // left out.
      getScopeKindView(scopeKind).applyTo(builder)
    }
    return builder.build()
  }

  fun resetEditorFrom(scope: JsTestRunScope) {
    setScopeKind(scope.kind)
    // Resets the view of every kind, including kinds without a button, so each view is created
    // here if it was not cached yet.
    for (value in JsTestRunScopeKind.values()) {
      getScopeKindView(value).resetFrom(scope)
    }
  }

  private fun createScopeKindRadioButtonPanel(): JPanel {
    val testKindPanel = JPanel(FlowLayout(FlowLayout.CENTER, JBUIScale.scale(40), 0))
    testKindPanel.border = JBUI.Borders.emptyLeft(10)
    val buttonGroup = ButtonGroup()
    for (scopeKind in JsTestRunScopeKind.values()) {
      // DIRECTORY is skipped unless withDirectory is set; all other kinds always get a button.
      if (scopeKind !== JsTestRunScopeKind.DIRECTORY || withDirectory) {
        val radioButton = JRadioButton(UIUtil.replaceMnemonicAmpersand(scopeKind.displayName)).apply {
          // A click has already selected this button, so setScopeKind only swaps in the matching
          // view.
          addActionListener { setScopeKind(scopeKind) }
        }
        radioButtonMap[scopeKind] = radioButton
        testKindPanel.add(radioButton)
        buttonGroup.add(radioButton)
      }
    }
    return testKindPanel
  }

  private fun setScopeKind(scopeKind: JsTestRunScopeKind) {
    val selectedScopeKind = this.scopeKind
    // Avoids re-selecting a button that is already selected, as happens when called from a click.
    if (selectedScopeKind !== scopeKind) {
      radioButtonMap[scopeKind]!!.setSelected(true)
    }
    val view = getScopeKindView(scopeKind)
    setCenterBorderLayoutComponent(selectedScopeKindPanel, view.component)
  }

  private val scopeKind: JsTestRunScopeKind?
    get() {
      // Returns the kind of the selected button, or null before anything is selected, for example
      // ahead of the first reset.
      for ((key, value) in radioButtonMap) {
        if (value.isSelected) return key
      }
      return null
    }

  private fun getScopeKindView(scopeKind: JsTestRunScopeKind): JsTestRunScopeView {
    var view = scopeKindViewMap[scopeKind]
    if (view == null) {
      view = scopeKind.createView(project)
      scopeKindViewMap[scopeKind] = view
      val component = view.component
      val layout = component.layout
      // For a GridBagLayout view, a strut of longestLabelWidth goes into column 0 with 10 pixels
      // of right inset, so that view's label column is at least the width the caller measured and
      // its fields line up with the surrounding form.
      if (layout is GridBagLayout) {
        component.add(
          Box.createHorizontalStrut(longestLabelWidth),
          GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, JBUI.insets(0, 0, 0, 10), 0, 0))
      }
    }
    return view
  }

  private fun setCenterBorderLayoutComponent(panel: JPanel, child: Component) {
    (panel.layout as BorderLayout).apply {
      val prevChild = getLayoutComponent(BorderLayout.CENTER)
      // BorderLayout keeps one component per slot, so the previous view is removed before the new
      // one is added.
      if (prevChild != null) panel.remove(prevChild)
      panel.add(child, BorderLayout.CENTER)
    }
    // The panel's children changed after it may already be shown, so layout and painting must be
    // redone.
    panel.revalidate()
    panel.repaint()
  }
}
