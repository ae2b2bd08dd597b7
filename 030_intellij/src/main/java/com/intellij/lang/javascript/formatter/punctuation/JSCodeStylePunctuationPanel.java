/*
 * A code style settings tab for JavaScript punctuation, covering semicolon use and enforcement,
 * quote type and enforcement, and trailing commas, next to a live preview. The constructor builds
 * the form, installs the preview, attaches a shared change listener and fills the combo boxes.
 * resetImpl loads stored settings into the boxes with myInsideUpdate raised, so loading is not
 * counted as an edit. apply writes the box choices back, and isModified compares the two.
 * Subclasses supply the file type that drives preview highlighting.
 */
package com.intellij.lang.javascript.formatter.punctuation;

import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.formatter.JSCodeStylePanel;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileTypes.EditorHighlighterProvider;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeEditorHighlighterProviders;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.containers.ContainerUtil;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract because each concrete subclass must name the file type whose highlighter colours the
 * preview.
 */
public abstract class JSCodeStylePunctuationPanel extends CodeStyleAbstractPanel {
  /**
   * These strings are the item values of the two-choice combo boxes; the selection helpers below
   * test the selected value against them, and processListOptions adds four of them to the option
   * set.
   */
  private static final String SINGLE_QUOTE = "single";
  private static final String DOUBLE_QUOTES = "double";
  private static final String IN_NEW_CODE = "in new code";
  private static final String ALWAYS = "always";
  private static final String USE = "Use";
  private static final String DONT_USE = "Don't use";

  private JPanel myPanel;
  private JPanel myPreviewPanel;
  private ComboBox myQuotesTypeCombobox;
  private ComboBox myEnforceQuotesCombobox;
  /**
   * Protected, unlike its siblings, so subclasses can reach the semicolon enforcement box
   * directly.
   */
  protected ComboBox myEnforceSemicolonsCombobox;
  private ComboBox myUseSemicolonsCombobox;
  private ComboBox myTrailingCommaComboBox;
  /**
   * Raised only while resetImpl copies settings into the boxes, so programmatic selections do not
   * fire somethingChanged.
   */
  private boolean myInsideUpdate = false;

  public JSCodeStylePunctuationPanel(Language language, CodeStyleSettings settings) {
    super(language, null, settings);
    // Must run first: every combo box and panel field is null until the layout method assigns it,
    // and the next two calls and the listener wiring use them.
    $$$setupUI$$$();
    installPreviewPanel(myPreviewPanel);
    addPanelToWatch(myPanel);

    // One listener is shared by the boxes below; a user selection reaches somethingChanged only
    // when no reset is in progress.
    ItemListener listener = new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        if (!myInsideUpdate) {
          somethingChanged();
        }

      }
    };
    myQuotesTypeCombobox.addItemListener(listener);
    myEnforceQuotesCombobox.addItemListener(listener);
    myEnforceSemicolonsCombobox.addItemListener(listener);
    myUseSemicolonsCombobox.addItemListener(listener);

    // Each two-choice box gets the string constants as its values, which the selection helpers
    // later test for.
    JSCodeStylePanel.initCombobox(myQuotesTypeCombobox, DOUBLE_QUOTES, SINGLE_QUOTE);
    JSCodeStylePanel.initCombobox(myEnforceQuotesCombobox, IN_NEW_CODE, ALWAYS);
    JSCodeStylePanel.initCombobox(myUseSemicolonsCombobox, USE, DONT_USE);
    JSCodeStylePanel.initCombobox(myEnforceSemicolonsCombobox, IN_NEW_CODE, ALWAYS);
    // The trailing comma box holds enum values with bundle labels, so getComboboxValue returns a
    // TrailingCommaOption that apply casts and stores as it is.
    JSCodeStylePanel.initCombobox(myTrailingCommaComboBox,
                                  new JSCodeStylePanel.SimpleComboboxItem(JSCodeStyleSettings.TrailingCommaOption.Keep,
                                                                          JSBundle.message("js.trailing.comma.keep")),
                                  new JSCodeStylePanel.SimpleComboboxItem(JSCodeStyleSettings.TrailingCommaOption.Remove,
                                                                          JSBundle.message("js.trailing.comma.remove")),
                                  new JSCodeStylePanel.SimpleComboboxItem(JSCodeStyleSettings.TrailingCommaOption.WhenMultiline,
                                                                          JSBundle.message("js.trailing.comma.whenMultiline"))
    );
  }

  @Override
  protected EditorHighlighter createHighlighter(EditorColorsScheme scheme) {
    // Looks up the highlighter registered for the subclass's file type and casts it to
    // EditorHighlighterProvider; the project is guessed from the root panel.
    return ((EditorHighlighterProvider)FileTypeEditorHighlighterProviders.INSTANCE.forFileType(getFileType()))
      .getEditorHighlighter(ProjectUtil.guessCurrentProject(getPanel()), getFileType(), null, scheme);
  }

  @Override
  protected int getRightMargin() {
    // A narrow margin of 60 columns for formatting the preview sample.
    return 60;
  }

  @NotNull
  protected abstract FileType getFileType();

  @Override
  protected String getTabTitle() {
    return "Punctuation";
  }

  @Override
  protected String getPreviewText() {
    // The sample includes double-quoted strings, an array with a trailing comma and statements
    // with and without semicolons, so the quote, comma and semicolon options can change it.
    return "/*\n" +
      " Multiline\n" +
      " C-style\n" +
      " Comment\n" +
      " */\n" +
      "var myLink = {\n" +
      "      img: \"btn.gif\",\n" +
      "      text: \"Button\",\n" +
      "      width: 128\n" +
      "    },\n" +
      "    local = true,\n" +
      "    initial = -1;\n" +
      "var cssClasses = [\"bold\", \"red\",]\n" +
      "var selector = \"#id\";\n" +
      "\n" +
      "var color = \"red\";\n" +
      "var offset = 10;\n" +
      "\n" +
      "varName = val;";
  }

  @Override
  public void apply(final CodeStyleSettings settings) {
    // Writes all five options; each boolean comes from comparing a box's selection with one
    // constant, for example "in new code" in the quote enforcement box stores false.
    final JSCodeStyleSettings jsCodeStyleSettings = getCustomJSSettings(settings);
    jsCodeStyleSettings.USE_SEMICOLON_AFTER_STATEMENT = useSemicolonSelected();
    jsCodeStyleSettings.ENFORCE_TRAILING_COMMA = (JSCodeStyleSettings.TrailingCommaOption)JSCodeStylePanel.getComboboxValue(myTrailingCommaComboBox);
    jsCodeStyleSettings.USE_DOUBLE_QUOTES = doubleQuotesSelected();
    jsCodeStyleSettings.FORCE_QUOTE_STYlE = enforceQuotesSelected();
    jsCodeStyleSettings.FORCE_SEMICOLON_STYLE = enforceSemicolonsSelected();
  }

  @Override
  public boolean isModified(final CodeStyleSettings settings) {
    final JSCodeStyleSettings jsCodeStyleSettings = getCustomJSSettings(settings);
    // True as soon as any one of the five stored values differs from what the boxes currently
    // show.
    return jsCodeStyleSettings.USE_SEMICOLON_AFTER_STATEMENT != useSemicolonSelected()
           || jsCodeStyleSettings.ENFORCE_TRAILING_COMMA != JSCodeStylePanel.getComboboxValue(myTrailingCommaComboBox)
           || jsCodeStyleSettings.USE_DOUBLE_QUOTES != doubleQuotesSelected()
           || jsCodeStyleSettings.FORCE_QUOTE_STYlE != enforceQuotesSelected()
           || jsCodeStyleSettings.FORCE_SEMICOLON_STYLE != enforceSemicolonsSelected();
  }

  @Override
  public JComponent getPanel() {
    return myPanel;
  }

  @Override
  public Set<String> processListOptions() {
    // Copies the superclass options into a fresh set before adding the quote and enforcement
    // choices.
    Set<String> options = ContainerUtil.newHashSet(super.processListOptions());
    options.add(SINGLE_QUOTE);
    options.add(DOUBLE_QUOTES);
    options.add(ALWAYS);
    options.add(IN_NEW_CODE);
    return options;
  }

  @Override
  protected void resetImpl(final CodeStyleSettings settings) {
    // The try/finally lowers myInsideUpdate even if a selection throws; otherwise the listener
    // would stay muted and later user edits would go unreported.
    try {
      myInsideUpdate = true;

      JSCodeStyleSettings jsCodeStyleSettings = getCustomJSSettings(settings);
      JSCodeStylePanel.selectComboboxValue(myTrailingCommaComboBox, jsCodeStyleSettings.ENFORCE_TRAILING_COMMA);
      // Booleans map back onto the string items: USE_DOUBLE_QUOTES false selects "single", and a
      // false force flag selects "in new code".
      JSCodeStylePanel.selectComboboxValue(myQuotesTypeCombobox, jsCodeStyleSettings.USE_DOUBLE_QUOTES ? DOUBLE_QUOTES : SINGLE_QUOTE);
      JSCodeStylePanel.selectComboboxValue(myEnforceQuotesCombobox, jsCodeStyleSettings.FORCE_QUOTE_STYlE ? ALWAYS : IN_NEW_CODE);
      JSCodeStylePanel.selectComboboxValue(myEnforceSemicolonsCombobox, jsCodeStyleSettings.FORCE_SEMICOLON_STYLE ? ALWAYS : IN_NEW_CODE);
      JSCodeStylePanel.selectComboboxValue(myUseSemicolonsCombobox, jsCodeStyleSettings.USE_SEMICOLON_AFTER_STATEMENT ? USE : DONT_USE);
    }
    finally {
      myInsideUpdate = false;
    }
  }

  /**
   * Only "always" counts as enforced; "in new code" yields false.
   */
  private boolean enforceQuotesSelected() {
    return JSCodeStylePanel.getComboboxValue(myEnforceQuotesCombobox) == ALWAYS;
  }

  private boolean enforceSemicolonsSelected() {
    return JSCodeStylePanel.getComboboxValue(myEnforceSemicolonsCombobox) == ALWAYS;
  }

  /**
   * Protected so subclasses can read the semicolon choice; true only when "Use" is selected.
   */
  protected boolean useSemicolonSelected() {
    return JSCodeStylePanel.getComboboxValue(myUseSemicolonsCombobox) == USE;
  }

  private boolean doubleQuotesSelected() {
    return JSCodeStylePanel.getComboboxValue(myQuotesTypeCombobox) == DOUBLE_QUOTES;
  }

  private JSCodeStyleSettings getCustomJSSettings(final CodeStyleSettings settings) {
    // Finds the JavaScript custom settings class for this panel's default language and casts what
    // the settings object holds for it.
    return (JSCodeStyleSettings)settings.getCustomSettings(JSCodeStyleSettings.getSettingsClass(getDefaultLanguage()));
  }

  // Builds the form layout: option rows on the left, preview on the right.
  private void $$$setupUI$$$() {
    JPanel rootPanel = new JPanel();
    myPanel = rootPanel;
    // Six rows by two columns with a horizontal gap of 10: options on the left, preview on the
    // right.
    rootPanel.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), 10, -1, false, false));
    rootPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0), "", 0, 0, null, null));
    // A spacer in the last row takes the vertical slack under the preview.
    rootPanel.add(new Spacer(), new GridConstraints(5, 1, 1, 1, 0, 1, 6, 1, null, null, null));
    JScrollPane scrollPane = new JBScrollPane();
    // The options sit in a scroll pane so they stay reachable when the tab is short.
    rootPanel.add(scrollPane, new GridConstraints(0, 0, 1, 1, 1, 1, 3, 3, null, null, null));
    JPanel optionsPanel = new JPanel();
    // Three rows, one for each option line: semicolons, quotes and trailing comma.
    optionsPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    scrollPane.setViewportView(optionsPanel);
    optionsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), null, 0, 0, null, null));

    JPanel semicolonsPanel = new JPanel();
    semicolonsPanel.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    optionsPanel.add(semicolonsPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JBLabel semicolonsLabel = new JBLabel();
    semicolonsLabel.setText("semicolon to terminate statements");
    semicolonsLabel.setDisplayedMnemonic('S');
    semicolonsLabel.setDisplayedMnemonicIndex(0);
    semicolonsPanel.add(semicolonsLabel, new GridConstraints(0, 1, 1, 1, 0, 0, 0, 0, null, null, null));
    ComboBox enforceSemicolonsBox = new ComboBox();
    myEnforceSemicolonsCombobox = enforceSemicolonsBox;
    semicolonsPanel.add(enforceSemicolonsBox, new GridConstraints(0, 2, 1, 1, 0, 0, 2, 0, null, null, null));
    ComboBox useSemicolonsBox = new ComboBox();
    myUseSemicolonsCombobox = useSemicolonsBox;
    // Placed in column 0, before the label, so the row reads as "[Use] semicolon to terminate
    // statements [in new code]".
    semicolonsPanel.add(useSemicolonsBox, new GridConstraints(0, 0, 1, 1, 8, 0, 2, 0, null, null, null));
    // The trailing spacer in column 3 keeps the boxes at their preferred width on the left.
    semicolonsPanel.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));

    JPanel quotesPanel = new JPanel();
    // Seven columns, so the row reads "Use [double] quotes [always]" with the enforcement box
    // spanning three of them.
    quotesPanel.setLayout(new GridLayoutManager(1, 7, new Insets(0, 0, 0, 0), -1, -1, false, false));
    optionsPanel.add(quotesPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JLabel useLabel = new JLabel();
    useLabel.setText("Use");
    quotesPanel.add(useLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    ComboBox quotesTypeBox = new ComboBox();
    myQuotesTypeCombobox = quotesTypeBox;
    quotesPanel.add(quotesTypeBox, new GridConstraints(0, 1, 1, 1, 8, 1, 2, 0, null, null, null));
    JLabel quotesLabel = new JLabel();
    quotesLabel.setText("quotes");
    quotesLabel.setDisplayedMnemonic('Q');
    quotesLabel.setDisplayedMnemonicIndex(0);
    quotesPanel.add(quotesLabel, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null));
    ComboBox enforceQuotesBox = new ComboBox();
    myEnforceQuotesCombobox = enforceQuotesBox;
    quotesPanel.add(enforceQuotesBox, new GridConstraints(0, 3, 1, 3, 8, 1, 2, 0, null, null, null));
    quotesPanel.add(new Spacer(), new GridConstraints(0, 6, 1, 1, 0, 1, 6, 1, null, null, null));

    JPanel trailingCommaPanel = new JPanel();
    trailingCommaPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // The trailing comma row has only a label, its box and a spacer.
    optionsPanel.add(trailingCommaPanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JBLabel trailingCommaLabel = new JBLabel();
    trailingCommaLabel.setText("Trailing comma:");
    trailingCommaLabel.setDisplayedMnemonic('T');
    trailingCommaLabel.setDisplayedMnemonicIndex(0);
    trailingCommaPanel.add(trailingCommaLabel, new GridConstraints(0, 0, 1, 1, 0, 0, 0, 0, null, null, null));
    ComboBox trailingCommaBox = new ComboBox();
    myTrailingCommaComboBox = trailingCommaBox;
    trailingCommaPanel.add(trailingCommaBox, new GridConstraints(0, 1, 1, 1, 0, 0, 2, 0, null, null, null));
    trailingCommaPanel.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));

    JPanel previewPanel = new JPanel();
    myPreviewPanel = previewPanel;
    previewPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // The preview fills column 1 across rows 0 to 4, beside the options.
    rootPanel.add(previewPanel, new GridConstraints(0, 1, 5, 1, 0, 3, 3, 3, null, null, null));

    // Binding each label to a box lets its mnemonic move focus there; Alt+S, for instance, focuses
    // the semicolon use box.
    semicolonsLabel.setLabelFor(useSemicolonsBox);
    useLabel.setLabelFor(quotesTypeBox);
    quotesLabel.setLabelFor(enforceQuotesBox);
    trailingCommaLabel.setLabelFor(trailingCommaBox);
    new ButtonGroup();
  }

  /**
   * Returns the same root panel as getPanel.
   */
  public JComponent $$$getRootComponent$$$() {
    return myPanel;
  }
}
