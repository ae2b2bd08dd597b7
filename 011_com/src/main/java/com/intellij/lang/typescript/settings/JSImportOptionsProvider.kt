/*
 * Builds the JavaScript and TypeScript auto-import section of the settings UI and binds each
 * checkbox to a setting read from JSApplicationSettings. The two top-level toggles write settings
 * that take no project, while the nested TypeScript options are stored per project. The TypeScript
 * toggle cell is kept in a field so the nested rows can follow its selection state. Each toggle's
 * comment link calls selectConfigurable to jump to that language's settings page.
 */
package com.intellij.lang.typescript.settings

import com.intellij.application.options.editor.AutoImportOptionsProvider
import com.intellij.ide.DataManager
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.settings.JSApplicationSettings
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationBundle
import com.intellij.openapi.options.UiDslUnnamedConfigurable
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.selected

class JSImportOptionsProvider(private val project: Project) : UiDslUnnamedConfigurable.Simple(), AutoImportOptionsProvider {
  /**
   * Assigned while the second row is built and read later by enabledIf, so that row must be
   * created before the indented block.
   */
  private lateinit var myAddTypeScriptImports: Cell<JBCheckBox>

  override fun Panel.createContent() {
    // Bound getters read this instance when the form resets, and bound setters write to it when
    // the form is applied.
    val settings = JSApplicationSettings.getInstance()

    group(JavaScriptBundle.message("es6.auto.import.options.title")) {
      row {
        checkBox(JavaScriptBundle.message("es6.auto.import.options.completion.add.imports"))
          .bindSelected({ settings.isUseJavaScriptAutoImport }, { settings.isUseJavaScriptAutoImport = it })
          .comment(JavaScriptBundle.message("import.options.find.more.configuration.options")) { selectConfigurable("JavaScript") }
      }

      row {
        // The cell is stored rather than only the value, because its selected predicate updates
        // the nested rows while the user edits, before anything is applied.
        myAddTypeScriptImports = checkBox(JavaScriptBundle.message("typescript.auto.import.options.add.imports"))
          .bindSelected({ settings.isUseTypeScriptAutoImport }, { settings.isUseTypeScriptAutoImport = it })
          .comment(JavaScriptBundle.message("import.options.find.more.configuration.options")) { selectConfigurable("TypeScript") }
      }

      // The TypeScript-specific options are only editable while TypeScript auto-import is on
      indent {
        row {
          checkBox(JavaScriptBundle.message("typescript.auto.import.options.add.on.code.completion"))
            .bindSelected(
              { settings.hasTSImportCompletion(project) },
              { settings.setTSImportCompletion(project, it) }
            )
        }
        row {
          checkBox(JavaScriptBundle.message("typescript.auto.import.options.show.popup"))
            .bindSelected(
              { settings.showTSImportPopup(project) },
              { settings.setShowTSImportPopup(project, it) }
            )
        }
        row {
          checkBox(JavaScriptBundle.message("typescript.auto.import.options.add.imports.on.the.fly"))
            .bindSelected(
              { settings.hasTSUnambiguousImportsOnTheFly(project) },
              { settings.setTSAddUnambiguousImportsOnTheFly(project, it) }
            )
            .gap(RightGap.SMALL)
          // The small right gap keeps the help icon next to its checkbox.
          contextHelp(ApplicationBundle.message("help.add.unambiguous.imports"))
        }
      }.enabledIf(myAddTypeScriptImports.selected)
    }
  }

  private fun selectConfigurable(name: String) {
    // Runs once the focus data context is resolved; if that context holds no Settings dialog,
    // nothing is selected.
    DataManager.getInstance().dataContextFromFocusAsync.then { dataContext: DataContext ->
      val settings = Settings.KEY.getData(dataContext)
      if (settings != null) {
        // For example, "TypeScript" gives "preferences.sourceCode.TypeScript".
        val configurable = settings.find("preferences.sourceCode.$name")
        settings.select(configurable)
      }
    }
  }
}
