/*
 * Serves as both the Swing form and the settings object that the extraction reads. Any edit of the
 * name field or click on the function-expression box rebuilds the signature label by handing the
 * dialog itself to the generator with the context info. Every getter therefore reads the widgets'
 * current state, not a stored copy. The visibility panel is added only when the scope is a class
 * context.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler.ContextInfo;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler.IntroductionScope;
import com.intellij.lang.javascript.refactoring.ui.JSVisibilityPanel;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.DocumentAdapter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

/**
 * Asks for the name of the extracted function, whether it is declared as a function expression (remembered for the
 * next time) and, for a class member, its visibility (public at first), showing the signature it gets in the chosen scope; once closed with OK it is the settings of the extraction.
 */
public class JSExtractFunctionDialog extends DialogWrapper implements JSExtractFunctionSettings {
  private final ExtractedFunctionSignatureGenerator mySignatureGenerator;
  private final ContextInfo myContextInfo;
  private final IntroductionScope myScope;
  private final JTextField myNameField = new JTextField(DefaultJSExtractFunctionSettings.DEFAULT_EXTRACTED_NAME, 30);
  private final JCheckBox myFunctionExpressionBox = new JCheckBox("Declare as function expression");
  private final JLabel mySignatureLabel = new JLabel();
  private final JSVisibilityPanel myVisibilityPanel = new JSVisibilityPanel();

  public JSExtractFunctionDialog(@NotNull ExtractedFunctionSignatureGenerator signatureGenerator,
                                 @NotNull ContextInfo contextInfo,
                                 @NotNull IntroductionScope scope) {
    // The fields must be set before init(), because init() builds the center panel, which reads
    // myScope and renders the first signature through the generator and context.
    super(contextInfo.project, true);
    mySignatureGenerator = signatureGenerator;
    myContextInfo = contextInfo;
    myScope = scope;
    myFunctionExpressionBox.setSelected(JSExtractFunctionHandler.getDeclareAsFunctionExpression());
    // Preselects a button so the panel has a selection from the start; getAccessType converts the
    // panel's name back to the enum.
    myVisibilityPanel.setVisibility(JSAttributeList.AccessType.PUBLIC.name());
    setTitle(JSBundle.message("javascript.refactoring.extract.function.title"));
    init();
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(myNameField);
    panel.add(myFunctionExpressionBox);
    if (myScope.isClassContext()) panel.add(myVisibilityPanel);
    panel.add(mySignatureLabel);
    myNameField.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        updateSignature();
      }
    });
    myFunctionExpressionBox.addActionListener(e -> updateSignature());
    // Fills the label once at build time, since the listeners fire only on later changes.
    updateSignature();
    return panel;
  }

  private void updateSignature() {
    // Passing this lets the generator call getMethodName and makeFunctionExpression on the current
    // widgets.
    mySignatureLabel.setText(mySignatureGenerator.fun(this, myContextInfo));
  }

  @NotNull
  public JSVisibilityPanel getVisibilityPanel() {
    return myVisibilityPanel;
  }

  @Override
  public @Nullable JComponent getPreferredFocusedComponent() {
    return myNameField;
  }

  @Override
  protected void doOKAction() {
    // Stored only on OK, so a cancelled dialog leaves the remembered choice for next time
    // unchanged.
    JSExtractFunctionHandler.setDeclareAsFunctionExpression(myFunctionExpressionBox.isSelected());
    super.doOKAction();
  }

  @Override
  public String getMethodName() {
    // Surrounding blanks are dropped, so "  foo " yields "foo".
    return myNameField.getText().trim();
  }

  @Override
  public JSAttributeList.AccessType getAccessType() {
    // The panel's action commands are the enum constant names, so valueOf maps the choice straight
    // back to its constant.
    return JSAttributeList.AccessType.valueOf(myVisibilityPanel.getVisibility());
  }

  /** The dialog edits no parameters: they are the scope's used variables as they are. */
  @Override
  public @Nullable ParametersInfo getParametersInfo() {
    return null;
  }

  @Override
  public boolean makeStatic() {
    return false;
  }

  @Override
  public boolean makeFunctionExpression() {
    // A scope that forces a function expression wins even when the box is unchecked.
    return myFunctionExpressionBox.isSelected() || myScope.forceMakeFunExpr;
  }

  @Override
  public IntroductionScope getIntroductionScope() {
    return myScope;
  }
}
