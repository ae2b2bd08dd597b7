/*
 * Implements the editable part of a combo box of Node package references: a text field paired with
 * a small gray label that shows where the typed package resolves and its version. Each edit turns
 * the trimmed, home-expanded text into a NodePackageRef through the descriptor. The resolver maps
 * that ref to a NodePackage, which sets the text colour and the label contents. getItem reuses an
 * equal entry already in the combo box model. The nested accessor converts between the combo box
 * and plain path strings, so other components can read or set the editor as text.
 */
package com.intellij.javascript.nodejs.util;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ObjectUtils;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;

public class NodePackageEditor implements ComboBoxEditor {
  private final DefaultComboBoxModel<NodePackageRef> myComboBoxModel;
  /**
   * The panel is what the combo box receives as its editor component, so its overrides send focus
   * listeners and focus requests to the text field and keep the panel border empty and the panel
   * itself unfocusable.
   */
  private final JPanel myMainPanel = new JPanel(new GridBagLayout()) {
    {
      setBorder(JBUI.Borders.empty());
    }

    @Override
    public synchronized void addFocusListener(FocusListener l) {
      myTextField.addFocusListener(l);
    }

    @Override
    public synchronized void removeFocusListener(FocusListener l) {
      myTextField.removeFocusListener(l);
    }

    @Override
    public void setFocusable(boolean focusable) {
      // The argument is ignored; the panel always stays unfocusable so focus lands on the text
      // field.
      super.setFocusable(false);
    }

    @Override
    public void setBorder(Border b) {
      super.setBorder(JBUI.Borders.empty());
    }

    @Override
    public void requestFocus() {
      myTextField.requestFocus();
    }
  };
  private final JBTextField myTextField = new JBTextField();
  private final SimpleColoredComponent myVersionComp = new SimpleColoredComponent();
  /**
   * Read before any edit can recolour the field, so textUpdated can restore this colour after text
   * that was shown in red becomes valid.
   */
  private final Color myNormalForegroundColor = myTextField.getForeground();
  private final NodePackageDescriptor myDescriptor;
  private final TextComponentAccessor<ComboBox<NodePackageRef>> myTextComponentAccessor;
  private final NodePackageRefResolver myResolver;

  NodePackageEditor(@NotNull DefaultComboBoxModel<NodePackageRef> comboBoxModel,
                    @NotNull NodePackageDescriptor descriptor,
                    @NotNull NodePackageRefResolver resolver) {
    myTextComponentAccessor = new NodePackageComboBoxTextComponentAccessor();
    myComboBoxModel = comboBoxModel;
    myMainPanel.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    myMainPanel.setBackground(myTextField.getBackground());
    myVersionComp.setFont(UIUtil.getFont(UIUtil.FontSize.SMALL, myTextField.getFont()));
    myVersionComp.setOpaque(false);
    myVersionComp.setForeground(myTextField.getForeground());
    myVersionComp.setIpad(JBUI.emptyInsets());
    myTextField.setOpaque(false);
    // A zero minimum size lets GridBagLayout shrink the field below its preferred width instead of
    // squeezing out the version label.
    myTextField.setMinimumSize(new Dimension(0, 0));
    myTextField.setBorder(JBUI.Borders.emptyRight(8));
    myDescriptor = descriptor;
    myResolver = resolver;
    String hintText = myDescriptor.getHintText();
    if (hintText != null) {
      myTextField.getEmptyText().setText(hintText);
    }

    myVersionComp.setMyBorder(JBUI.Borders.emptyRight(1));
    // The field has horizontal weight 1 and takes all spare width; the label has weight 0 and
    // keeps its natural size on the right, and both are baseline-aligned.
    myMainPanel.add(myTextField, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.BASELINE, GridBagConstraints.BOTH, JBUI.emptyInsets(), 0, 0));
    myMainPanel.add(myVersionComp, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.BASELINE, GridBagConstraints.NONE, JBUI.emptyInsets(), 0, 0));

    // Every insertion or removal re-resolves the text, so colour and label track typing live.
    myTextField.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        textUpdated();
      }
    });
    myMainPanel.setFocusable(false);
    myVersionComp.setFocusable(false);
  }

  private void textUpdated() {
    NodePackageRef ref = getItem();
    NodePackage pkg = myResolver.resolve(ref);
    // Red covers two cases: the resolver returns null, or it returns a package that reports itself
    // invalid.
    boolean valid = pkg != null && pkg.isValid();
    myTextField.setForeground(valid ? myNormalForegroundColor : JBColor.red);

    myVersionComp.clear();
    if (pkg != null) {
      // For a non-constant ref resolving to a non-empty path P with version 1.2.3 the label reads
      // "P   1.2.3". A constant ref shows only "1.2.3", and a null package leaves the label
      // cleared.
      String description = !ref.isConstant() && !pkg.isEmptyPath() ? pkg.getPresentablePath() : "";
      SemVer version = pkg.getVersion();
      if (version != null) {
        if (!description.isEmpty()) {
          description += "   ";
        }
        description += version.getRawVersion();
      }
      myVersionComp.append(description, SimpleTextAttributes.GRAY_ATTRIBUTES);
    }
  }

  @NotNull
  public JTextField getTextField() {
    return myTextField;
  }


  @NotNull
  @Override
  public Component getEditorComponent() {
    return myMainPanel;
  }

  @NotNull
  TextComponentAccessor<ComboBox<NodePackageRef>> getTextComponentAccessor() {
    return myTextComponentAccessor;
  }

  @Override
  public void setItem(Object anObject) {
    NodePackageRef ref = ObjectUtils.tryCast(anObject, NodePackageRef.class);
    String text = ref != null ? ref.getPresentableText() : "";
    // Skipping equal text avoids firing document events, and thus a re-resolve, when the value has
    // not changed.
    if (!myTextField.getText().equals(text)) {
      myTextField.setText(text);
    }
  }

  @NotNull
  @Override
  public NodePackageRef getItem() {
    // The text is trimmed and a leading home reference expanded before building the ref, so equal
    // paths typed differently can still match a model entry.
    String text = FileUtil.expandUserHome(myTextField.getText().trim());
    NodePackageRef ref = myDescriptor.createPackageRef(text);
    // If the model holds an equal ref, that stored instance is returned instead of the new one,
    // keeping the selection tied to an existing entry.
    int ind = myComboBoxModel.getIndexOf(ref);
    NodePackageRef item;
    if (ind >= 0) {
      item = myComboBoxModel.getElementAt(ind);
    }
    else {
      item = ref;
    }
    return item;
  }

  @Override
  public void selectAll() {
    myTextField.selectAll();
    // The focus request waits until pending focus changes settle, so it is not overridden by a
    // transfer still in progress.
    IdeFocusManager.getGlobalInstance().doWhenFocusSettlesDown(() -> {
      IdeFocusManager.getGlobalInstance().requestFocus(myTextField, true);
    });
  }

  @Override
  public void addActionListener(ActionListener l) {
    myTextField.addActionListener(l);
  }

  @Override
  public void removeActionListener(ActionListener l) {
    myTextField.removeActionListener(l);
  }


  private class NodePackageComboBoxTextComponentAccessor implements TextComponentAccessor<ComboBox<NodePackageRef>> {
    @Override
    public String getText(ComboBox<NodePackageRef> component) {
      Object obj = component.getEditor().getItem();
      // Items that do not resolve to a NodePackage give an empty string.
      NodePackage pkg = obj instanceof NodePackageRef ? myResolver.resolve((NodePackageRef)obj) : null;
      return pkg != null ? pkg.getSystemDependentPath() : "";
    }

    @Override
    public void setText(ComboBox<NodePackageRef> component, @NotNull String text) {
      // Goes through the editor's setItem, which updates the text field and so triggers
      // textUpdated via the document listener.
      component.getEditor().setItem(myDescriptor.createPackageRef(text));
    }
  }
}
