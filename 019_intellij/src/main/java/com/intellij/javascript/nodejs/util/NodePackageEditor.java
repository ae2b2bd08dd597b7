/*
 * Edits a Node package path inside a combo box. It shows a text field and a small gray version
 * label side by side in one panel. Every text change rebuilds the package from the text, turns the
 * text red when it is invalid, and refreshes the version label. getItem maps the typed path back
 * to an equal entry in the combo box model when one exists. The static accessor lets path-browsing
 * components read and write the combo box as a system-dependent path string.
 */
package com.intellij.javascript.nodejs.util;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.SortedComboBoxModel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.ComboBoxEditor;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackageEditor implements ComboBoxEditor {
  public static final TextComponentAccessor<ComboBox<Object>> TEXT_COMPONENT_ACCESSOR = new NodePackageComboBoxTextComponentAccessor();

  private final SortedComboBoxModel<Object> myComboBoxModel;
  private final JPanel myMainPanel;
  private final JBTextField myTextField;
  private final SimpleColoredComponent myVersionComp;
  private final Color myNormalForegroundColor;

  NodePackageEditor(@NotNull SortedComboBoxModel<Object> comboBoxModel, @NotNull List<String> packageNames) {
    // The panel is only a container. Focus listeners are rerouted to the text field, it refuses to
    // become focusable, and any border set on it is replaced with an empty one. This keeps focus
    // handling and look on the text field.
    myMainPanel = new JPanel(new GridBagLayout()) {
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
        super.setFocusable(false);
      }

      @Override
      public void setBorder(Border border) {
        super.setBorder(JBUI.Borders.empty());
      }
    };
    myTextField = new JBTextField();
    myVersionComp = new SimpleColoredComponent();
    // Captured before any recoloring, so textUpdated can restore the normal color after the text
    // was shown in red.
    myNormalForegroundColor = myTextField.getForeground();

    myComboBoxModel = comboBoxModel;

    myMainPanel.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    myMainPanel.setBackground(myTextField.getBackground());
    myVersionComp.setFont(UIUtil.getFont(UIUtil.FontSize.SMALL, myTextField.getFont()));
    myVersionComp.setOpaque(false);
    myVersionComp.setForeground(myTextField.getForeground());
    myVersionComp.setIpad(JBUI.emptyInsets());
    myTextField.setOpaque(false);
    // The right padding leaves a gap between the typed path and the version label.
    myTextField.setBorder(JBUI.Borders.empty(0, 0, 0, 8));

    String hintText = formatHintText(packageNames);
    if (hintText != null) {
      myTextField.getEmptyText().setText(hintText);
    }
    myVersionComp.setMyBorder(JBUI.Borders.empty(0, 0, 0, 1));
    // The text field takes all extra width (weightx 1), while the version label keeps its natural
    // size at the right. Both are aligned on the text baseline.
    myMainPanel.add(myTextField, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.BASELINE, GridBagConstraints.HORIZONTAL,
                                                        JBUI.emptyInsets(), 0, 0));
    myMainPanel.add(myVersionComp, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.BASELINE, GridBagConstraints.NONE,
                                                          JBUI.emptyInsets(), 0, 0));
    myTextField.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        textUpdated();
      }
    });
    myMainPanel.setFocusable(false);
    myVersionComp.setFocusable(false);
  }

  @Nullable
  private static String formatHintText(@NotNull List<String> packages) {
    String pkgText;
    if (packages.size() == 1) {
      pkgText = ContainerUtil.getFirstItem(packages);
    }
    else if (packages.size() > 1) {
      pkgText = StringUtil.join(packages.subList(0, packages.size() - 1), ", ") + " or " + ContainerUtil.getLastItem(packages);
    }
    else {
      return null;
    }
    return "path to " + pkgText + " package directory";
  }

  private void textUpdated() {
    // Reads the package through getItem, so validity and version come from the model's entry when
    // the path matches one.
    NodePackage item = getItem();
    boolean valid = item.isValid();
    myTextField.setForeground(valid ? myNormalForegroundColor : JBColor.red);
    myVersionComp.clear();
    SemVer version = item.getVersion();
    if (version != null) {
      myVersionComp.append(version.getRawVersion(), SimpleTextAttributes.GRAY_ATTRIBUTES);
    }
  }

  @NotNull
  public JTextField getTextField() {
    return myTextField;
  }

  @Override
  @NotNull
  public Component getEditorComponent() {
    return myMainPanel;
  }

  @Override
  public void setItem(Object anObject) {
    NodePackage pkg = ObjectUtils.tryCast(anObject, NodePackage.class);
    String text = pkg != null ? pkg.getPresentablePath() : "";
    // Skips setText when the text is unchanged. This avoids a document event, a needless
    // textUpdated run and a caret reset. Non-NodePackage values clear the field.
    if (!myTextField.getText().equals(text)) {
      myTextField.setText(text);
    }
  }

  @Override
  @NotNull
  public NodePackage getItem() {
    // A leading ~ is expanded and surrounding spaces are trimmed, so "~/x " and the expanded path
    // match the same model entry.
    String text = FileUtil.expandUserHome(myTextField.getText().trim());
    NodePackage pkg = new NodePackage(text);
    int ind = myComboBoxModel.indexOf(pkg);
    // Returns the model's own instance when an equal package is listed, otherwise the newly built
    // one.
    return ind >= 0 ? (NodePackage)myComboBoxModel.get(ind) : pkg;
  }

  @Override
  public void selectAll() {
    myTextField.selectAll();
    // Focus is requested only after pending focus changes settle, so the selection is not lost to
    // a focus transfer still in flight.
    IdeFocusManager
      .getGlobalInstance()
      .doWhenFocusSettlesDown(() -> IdeFocusManager.getGlobalInstance().requestFocus(myTextField, true));
  }

  @Override
  public void addActionListener(ActionListener l) {
    myTextField.addActionListener(l);
  }

  @Override
  public void removeActionListener(ActionListener l) {
    myTextField.removeActionListener(l);
  }

  private static class NodePackageComboBoxTextComponentAccessor implements TextComponentAccessor<ComboBox<Object>> {
    @Override
    public String getText(ComboBox<Object> component) {
      Object obj = component.getEditor().getItem();
      if (obj instanceof NodePackage) {
        // Anything other than a NodePackage reads as an empty string.
        return ((NodePackage)obj).getSystemDependentPath();
      }
      return "";
    }

    @Override
    public void setText(ComboBox<Object> component, @NotNull String text) {
      component.getEditor().setItem(new NodePackage(text));
    }
  }
}
