/*
 * Builds a code-style settings tab for JavaScript punctuation: semicolon use, quote style and
 * trailing commas, each shown as a combo box whose model holds items that pair a value with a
 * display title. resetImpl copies stored JSCodeStyleSettings into the models while myInsideUpdate
 * is set, so the item listener does not report those programmatic selections as edits. apply
 * writes the selected values back, and isModified compares them. Quote and semicolon choices are
 * stored as their localized message strings and turned into booleans by comparing against those
 * same messages. Subclasses supply the file type used to highlight the preview.
 */
package com.intellij.lang.javascript.formatter.punctuation

import com.intellij.application.options.CodeStyleAbstractPanel
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.lang.Language
import com.intellij.lang.javascript.JavaScriptBundle.message
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings.TrailingCommaOption
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.fileTypes.EditorHighlighterProvider
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeEditorHighlighterProviders
import com.intellij.openapi.project.ProjectUtil
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ItemListener
import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The showAddTrailingComma flag decides whether the WhenMultiline trailing-comma option is offered
 * in addition to Keep and Remove.
 */
abstract class JSCodeStylePunctuationPanel(language: Language?,
                                           settings: CodeStyleSettings,
                                           showAddTrailingComma: Boolean) : CodeStyleAbstractPanel(language, null, settings) {
  private val myPanel: JPanel = JPanel(GridBagLayout())
  /**
   * The quote and semicolon models hold String items whose value and title are the same localized
   * message, so the selected value can be compared directly with message(...).
   */
  private val myQuotesTypeModel: DefaultComboBoxModel<SimpleComboboxItem<String>> = DefaultComboBoxModel<SimpleComboboxItem<String>>()
  private val myEnforceQuotesModel: DefaultComboBoxModel<SimpleComboboxItem<String>> = DefaultComboBoxModel<SimpleComboboxItem<String>>()
  private val myEnforceSemicolonsModel: DefaultComboBoxModel<SimpleComboboxItem<String>> = DefaultComboBoxModel<SimpleComboboxItem<String>>()
  private val myUseSemicolonsModel: DefaultComboBoxModel<SimpleComboboxItem<String>> = DefaultComboBoxModel<SimpleComboboxItem<String>>()
  private val myTrailingCommaModel: DefaultComboBoxModel<SimpleComboboxItem<TrailingCommaOption>> = DefaultComboBoxModel<SimpleComboboxItem<TrailingCommaOption>>()
  /**
   * True only while resetImpl selects items from stored settings, so comboboxListener skips
   * somethingChanged for those selections.
   */
  private var myInsideUpdate = false

  init {
    // The listener is attached only to the two quote combo boxes below.
    val comboboxListener = ItemListener {
      if (!myInsideUpdate) {
        somethingChanged()
      }
    }

    val form = panel {
      row {
        val semicolonsUseLabel = comboBox(myUseSemicolonsModel)
        // initCombobox selects the first item, so "use" and "in new code" are the initial
        // semicolon choices before any reset.
        initCombobox(myUseSemicolonsModel, message("settings.code.style.option.use"), message("settings.code.style.dont.use"))
        // The label comes after its combo box in the row, so labelFor ties it to the semicolon
        // combo box explicitly.
        label(message("settings.code.style.semicolon.to.terminate.statements")).component.labelFor =  semicolonsUseLabel.component
        comboBox(myEnforceSemicolonsModel)
        initCombobox(myEnforceSemicolonsModel, message("settings.code.style.in.new.code"), message("settings.code.style.always"))
      }; row {
        label(message("settings.code.style.use"))
        comboBox(myQuotesTypeModel).component
          .addItemListener(comboboxListener)
        initCombobox(myQuotesTypeModel, message("settings.code.style.double"), message("settings.code.style.single"))
        // Unlike the semicolon label, this label is attached through the row builder's label call
        // on the enforce combo box.
        val enforceCombobox = comboBox(myEnforceQuotesModel).label(message("settings.code.style.quotes"))
        enforceCombobox.component.addItemListener(comboboxListener)
        initCombobox(myEnforceQuotesModel, message("settings.code.style.in.new.code"), message("settings.code.style.always"))
      }; row {
      val trailingCommaCombobox = comboBox(myTrailingCommaModel)
        trailingCommaCombobox.label(message("settings.code.style.Trailing.comma"))


        val trailingCommaOptions = mutableListOf<SimpleComboboxItem<TrailingCommaOption>>()
        trailingCommaOptions.add(SimpleComboboxItem<TrailingCommaOption>(TrailingCommaOption.Keep, message("js.trailing.comma.keep")))
        trailingCommaOptions.add(SimpleComboboxItem<TrailingCommaOption>(TrailingCommaOption.Remove, message("js.trailing.comma.remove")))
        // Keep and Remove are always present. With the flag off, a stored WhenMultiline value
        // matches no item, so resetImpl leaves the trailing-comma selection as it was.
        if (showAddTrailingComma) {
          trailingCommaOptions.add(SimpleComboboxItem<TrailingCommaOption>(TrailingCommaOption.WhenMultiline, message("js.trailing.comma.whenMultiline")))
        }
        initCombobox(myTrailingCommaModel, trailingCommaOptions)
      }
    }

    // The form is anchored to the top with a scaled 10-pixel inset, and the preview gets weight
    // 1.0 on both axes, so it takes all the remaining space.
    val gridConstraints = GridBagConstraints()
    gridConstraints.anchor = GridBagConstraints.NORTH
    gridConstraints.insets = JBUI.insets(10)
    myPanel.add(form, gridConstraints)

    val previewPanel = JPanel()
    val gridConstraints2 = GridBagConstraints()
    gridConstraints2.fill = GridBagConstraints.BOTH
    gridConstraints2.weightx = 1.0
    gridConstraints2.weighty = 1.0
    myPanel.add(previewPanel, gridConstraints2)

    // The empty preview panel is handed to the inherited installPreviewPanel, and the whole panel
    // is passed to addPanelToWatch.
    installPreviewPanel(previewPanel)
    addPanelToWatch(myPanel)
  }

  override fun createHighlighter(scheme: EditorColorsScheme): EditorHighlighter? {
    // The provider for the subclass file type is cast to EditorHighlighterProvider, and the
    // project is guessed from this panel because no file or project is passed in.
    val highlighterProvider = FileTypeEditorHighlighterProviders.INSTANCE.forFileType(this.fileType) as EditorHighlighterProvider
    return highlighterProvider.getEditorHighlighter(ProjectUtil.guessCurrentProject(getPanel()), this.fileType, null, scheme)
  }

  override fun getRightMargin(): Int {
    // A 60-column margin for the preview.
    return 60
  }

  abstract override fun getFileType(): FileType

  override fun getTabTitle(): String {
    return message("js.code.style.punctuation.tab.title")
  }

  override fun getPreviewText(): String {
    // The sample has no statement semicolons, uses double quotes and ends the array with a
    // trailing comma, so the semicolon, quote and trailing-comma settings each change the preview.
    return """const myLink = {
    img: "btn.gif",
    text: text,
    width: 128
}

const cssClasses = ["bold", "red",]"""
  }

  override fun apply(settings: CodeStyleSettings) {
    val jsCodeStyleSettings = getCustomJSSettings(settings)
    val useSemicolons = useSemicolonSelected()
    // This check must come before the assignment below, because it compares the new choice with
    // the stored one. Highlighting is restarted only for a real project whose semicolon setting
    // changed.
    if (useSemicolons != jsCodeStyleSettings.USE_SEMICOLON_AFTER_STATEMENT) {
      val project = ProjectUtil.guessCurrentProject(getPanel())
      if (!project.isDefault) {
        DaemonCodeAnalyzer.getInstance(project).restart()
      }
    }
    jsCodeStyleSettings.USE_SEMICOLON_AFTER_STATEMENT = useSemicolons
    jsCodeStyleSettings.FORCE_SEMICOLON_STYLE = enforceSemicolonsSelected()
    jsCodeStyleSettings.ENFORCE_TRAILING_COMMA = getComboboxValue(myTrailingCommaModel)
    jsCodeStyleSettings.USE_DOUBLE_QUOTES = doubleQuotesSelected()
    jsCodeStyleSettings.FORCE_QUOTE_STYlE = enforceQuotesSelected()
  }

  override fun isModified(settings: CodeStyleSettings): Boolean {
    val jsCodeStyleSettings = getCustomJSSettings(settings)
    // Checks the same five fields that apply writes. Any difference reports the tab as modified.
    return jsCodeStyleSettings.USE_SEMICOLON_AFTER_STATEMENT != useSemicolonSelected() ||
           jsCodeStyleSettings.ENFORCE_TRAILING_COMMA != getComboboxValue(myTrailingCommaModel) ||
           jsCodeStyleSettings.USE_DOUBLE_QUOTES != doubleQuotesSelected() ||
           jsCodeStyleSettings.FORCE_QUOTE_STYlE != enforceQuotesSelected() ||
           jsCodeStyleSettings.FORCE_SEMICOLON_STYLE != enforceSemicolonsSelected()
  }

  override fun getPanel(): JComponent? {
    return myPanel
  }

  override fun processListOptions(): MutableSet<String> {
    // Copies the base options into a new set and adds the four shared titles, so settings search
    // can find them.
    val options = HashSet(super.processListOptions())
    options.add(message("settings.code.style.single"))
    options.add(message("settings.code.style.double"))
    options.add(message("settings.code.style.always"))
    options.add(message("settings.code.style.in.new.code"))
    return options
  }

  override fun resetImpl(settings: CodeStyleSettings) {
    try {
      // The flag is set inside try, so the finally block clears it even if reading the settings
      // throws.
      myInsideUpdate = true
      val jsCodeStyleSettings = getCustomJSSettings(settings)

      selectComboboxValue(myTrailingCommaModel, jsCodeStyleSettings.ENFORCE_TRAILING_COMMA)
      // Each boolean is mapped to the message string that serves as the item value. For example,
      // USE_DOUBLE_QUOTES = true selects the "double" item.
      val quotesType = if (jsCodeStyleSettings.USE_DOUBLE_QUOTES) message("settings.code.style.double") else message("settings.code.style.single")
      selectComboboxValue(myQuotesTypeModel, quotesType)
      val enforceQuotes = if (jsCodeStyleSettings.FORCE_QUOTE_STYlE) message("settings.code.style.always") else message("settings.code.style.in.new.code")
      selectComboboxValue(myEnforceQuotesModel, enforceQuotes)

      val enforceSemicolons = if (jsCodeStyleSettings.FORCE_SEMICOLON_STYLE) message("settings.code.style.always") else message("settings.code.style.in.new.code")
      selectComboboxValue(myEnforceSemicolonsModel, enforceSemicolons)
      val useSemicolons = if (jsCodeStyleSettings.USE_SEMICOLON_AFTER_STATEMENT) message("settings.code.style.option.use") else message("settings.code.style.dont.use")
      selectComboboxValue(myUseSemicolonsModel, useSemicolons)
    }
    finally {
      myInsideUpdate = false
    }
  }

  private fun enforceQuotesSelected(): Boolean {
    // True only when the selected value equals the "always" message; "in new code" gives false.
    return getComboboxValue(myEnforceQuotesModel) == message("settings.code.style.always")
  }

  private fun enforceSemicolonsSelected(): Boolean {
    return getComboboxValue(myEnforceSemicolonsModel) == message("settings.code.style.always")
  }

  private fun useSemicolonSelected(): Boolean {
    return getComboboxValue(myUseSemicolonsModel) == message("settings.code.style.option.use")
  }

  private fun doubleQuotesSelected(): Boolean {
    return getComboboxValue(myQuotesTypeModel) == message("settings.code.style.double")
  }

  private fun getCustomJSSettings(settings: CodeStyleSettings): JSCodeStyleSettings {
    // The custom settings class is chosen by the panel's default language.
    return settings.getCustomSettings(JSCodeStyleSettings.getSettingsClass(getDefaultLanguage()))
  }

  /**
   * Swing renders combo items with toString, so returning title makes the list show the title
   * rather than the value.
   */
  private class SimpleComboboxItem<T>(val value: T, val title: String) {
    override fun toString(): String {
      return title
    }
  }

  companion object {
    private fun initCombobox(model: DefaultComboBoxModel<SimpleComboboxItem<String>>, vararg items: String) {
      // Each string becomes both the value and the title of its item.
      val itemList = items.map {
        item -> SimpleComboboxItem<String>(item, item)
      }

      initCombobox<String>(model, itemList)
    }

    private fun <T> initCombobox(model: DefaultComboBoxModel<SimpleComboboxItem<T>>, items: List<SimpleComboboxItem<T>>) {
      for (item in items) {
        model.addElement(item)
      }
      // The first item becomes the selection, and an empty list leaves none. getComboboxValue
      // relies on a selection existing.
      if (items.isNotEmpty()) {
        model.selectedItem = items[0]
      }
    }

    private fun <T> getComboboxValue(combobox: DefaultComboBoxModel<SimpleComboboxItem<T>>): T {
      // Casts the selected item back to the model's item type and returns its value. With no
      // selection, the null cast to a non-null type throws.
      val item = combobox.selectedItem as SimpleComboboxItem<T>
      return (item).value
    }

    private fun <T> selectComboboxValue(combobox: DefaultComboBoxModel<SimpleComboboxItem<T>>, value: T) {
      // Scans every item and selects each one whose value equals value, so with duplicates the
      // last match wins. If nothing matches, the current selection stays.
      for (i in 0..<combobox.getSize() ) {
        val item = combobox.getElementAt(i)
        if (item != null) {
          if ((item).value == value) {
            combobox.selectedItem = item
          }
        }
      }
    }
  }
}
