/*
 * Settings control for choosing the TypeScript compiler: a combo of two version types beside a
 * folder field. resetValue copies the settings into the controls, isModified compares the controls
 * with the settings, and apply writes back only when they differ; the combo's listener keeps the
 * folder field enabled only for the service-directory choice.
 */
package com.intellij.lang.typescript.compiler.ui;

import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings.TypeScriptCompilerVersionType;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.NotNull;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Component;

/**
 * The compiler version of the settings page: the bundled compiler, or the services of a TypeScript installation in a
 * directory of the user's choice (the directory field is open only then).
 */
public class TypeScriptCompilerVersionPanel extends JPanel {
  /**
   * Only these two types are listed; any other type in the settings is shown as EMBEDDED by
   * resetValue and treated the same way by isModified.
   */
  private static final TypeScriptCompilerVersionType[] CHOICES = {
    TypeScriptCompilerVersionType.EMBEDDED, TypeScriptCompilerVersionType.SERVICE_DIRECTORY};

  @NotNull private final TypeScriptCompilerSettings mySettings;
  private final JComboBox<TypeScriptCompilerVersionType> myVersionType = new JComboBox<>(CHOICES);
  private final TextFieldWithBrowseButton myServiceDirectory = new TextFieldWithBrowseButton();

  public TypeScriptCompilerVersionPanel(@NotNull Project project, @NotNull TypeScriptCompilerSettings settings) {
    super(new BorderLayout());
    mySettings = settings;
    myVersionType.setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
        // Items show their title, which is computed from the settings; a value that is not a
        // version type renders with null text.
        String title = value instanceof TypeScriptCompilerVersionType ? ((TypeScriptCompilerVersionType)value).getTitle(mySettings) : null;
        return super.getListCellRendererComponent(list, title, index, selected, focused);
      }
    });
    myServiceDirectory.addBrowseFolderListener("TypeScript Directory", "Choose the lib directory of a TypeScript installation", project,
                                               FileChooserDescriptorFactory.createSingleFolderDescriptor());
    myVersionType.addActionListener(e -> updateDirectoryField());
    add(myVersionType, BorderLayout.WEST);
    add(myServiceDirectory, BorderLayout.CENTER);
    resetValue();
  }

  private TypeScriptCompilerVersionType getSelectedType() {
    return (TypeScriptCompilerVersionType)myVersionType.getSelectedItem();
  }

  private void updateDirectoryField() {
    myServiceDirectory.setEnabled(getSelectedType() == TypeScriptCompilerVersionType.SERVICE_DIRECTORY);
  }

  /** Shows the settings' version; a version this page does not offer shows as the bundled one. */
  public void resetValue() {
    TypeScriptCompilerVersionType type = mySettings.getVersionType();
    myVersionType.setSelectedItem(type == TypeScriptCompilerVersionType.SERVICE_DIRECTORY ? type : TypeScriptCompilerVersionType.EMBEDDED);
    // A null directory shows as empty text.
    myServiceDirectory.setText(StringUtil.notNullize(mySettings.getTypeScriptServiceDirectory()));
    // Called directly so the field's enabled state follows the selection whether or not the combo
    // fired its listener.
    updateDirectoryField();
  }

  public boolean isModified() {
    TypeScriptCompilerVersionType type = mySettings.getVersionType();
    boolean offered = type == TypeScriptCompilerVersionType.SERVICE_DIRECTORY || type == TypeScriptCompilerVersionType.EMBEDDED;
    // A type outside the choices is shown as EMBEDDED, so it counts as changed only when the user
    // picks SERVICE_DIRECTORY. The directory is trimmed and blank text becomes null before
    // comparing, so "  " matches an unset directory.
    return !offered && getSelectedType() != TypeScriptCompilerVersionType.EMBEDDED ||
           offered && getSelectedType() != type ||
           !StringUtil.equals(StringUtil.nullize(myServiceDirectory.getText().trim()), mySettings.getTypeScriptServiceDirectory());
  }

  public void apply() {
    // Type and directory are written together, so the directory is saved trimmed, or null when
    // blank, even when EMBEDDED is selected.
    if (isModified()) {
      mySettings.setVersionType(getSelectedType());
      mySettings.setTypeScriptServiceDirectory(StringUtil.nullize(myServiceDirectory.getText().trim()));
    }
  }
}
