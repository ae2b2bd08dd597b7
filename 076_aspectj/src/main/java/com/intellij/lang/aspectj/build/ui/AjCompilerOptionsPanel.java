/*
 * Builds and drives the Swing form for AspectJ compiler settings: the ajc jar path, extra
 * command-line parameters, four checkboxes and an aspect path list. The constructor first runs the
 * layout builder, which creates the aspect path panel through createUIComponents. It then attaches
 * a jar check to the file chooser, a test action to the Test button and an enable toggle to the
 * explicit-aspect-path checkbox. Callers move settings in and out through the getter and setter
 * pairs, with the ajc path kept system-independent for storage and shown system-dependent. The
 * heap size has no control here and is read only by the compiler test.
 */
package com.intellij.lang.aspectj.build.ui;

import com.intellij.lang.aspectj.AspectJBundle;
import com.intellij.lang.aspectj.build.AjIdeaCompiler;
import com.intellij.lang.aspectj.build.AjJpsBundle;
import com.intellij.lang.aspectj.build.config.AjBuildProcessParametersProvider;
import com.intellij.lang.aspectj.build.config.AjIdeaPathEntries;
import com.intellij.lang.aspectj.build.config.AjPathEntries;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.IdeBorderFactory.PlainSmallWithIndent;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AjCompilerOptionsPanel {
  private final Project myProject;
  private JPanel myPanel;
  private TextFieldWithBrowseButton myAjcPath;
  private RawCommandLineEditor myCmdLineParams;
  private JButton myTestButton;
  private JBCheckBox myGenerateDebugInfo;
  private JCheckBox myExplicitAspectPath;
  private JPanel myAspectPathPanel;
  private JBCheckBox myDelegateToJavac;
  private JCheckBox myAptOptionsEnabled;
  /**
   * An empty string means no explicit heap size; testCompiler validates the value only when it is
   * non-empty.
   */
  private String myHeapSize = "";        // no control on this panel; set from outside

  public AjCompilerOptionsPanel(@NotNull Project project) {
    myProject = project;
    // Must run before the listeners below are attached, since it creates every component they use;
    // until it runs those fields are null.
    $$$setupUI$$$();

    final String ajcOptions = AspectJBundle.message("compiler.ajc.select.path");
    // Offers jar files for single selection only, so validateSelectedFiles checks just files[0]; a
    // jar that fails checkCompilerJar makes it throw with the path-incorrect message.
    final FileChooserDescriptor descriptor = new FileChooserDescriptor(false, false, true, true, false, false) {
      public void validateSelectedFiles(VirtualFile[] files) throws Exception {
        checkCompilerJar(files[0].getPath());
      }
    };

    // The chooser gets the bundle text as its description, with no title and no project.
    myAjcPath.addBrowseFolderListener(null, ajcOptions, null, descriptor);

    myTestButton.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        testCompiler();
      }
    });
    myExplicitAspectPath.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        // Keeps the path panel's enabled state equal to the checkbox after each user click.
        if (e.getID() == ActionEvent.ACTION_PERFORMED) {
          myAspectPathPanel.setEnabled(isExplicitAspectPath());
        }
      }
    });
  }

  /**
   * Called from the layout builder before any layout is made, and it relies on myProject, which
   * the constructor assigns before calling that builder. The field is typed JPanel, so the entry
   * accessors cast it back to AjPathPanel.
   */
  private void createUIComponents() {
    myAspectPathPanel = new AjPathPanel(new AjIdeaPathEntries.Context(myProject));
  }

  /**
   * Checks the jar first, then the heap size, then runs the real test. Any exception from these
   * steps ends in an error dialog showing its message, so nothing reaches the caller.
   */
  private void testCompiler() {
    String ajcPath = getAjcPath();
    String heapSize = getHeapSize();

    try {
      checkCompilerJar(ajcPath);

      if (!StringUtil.isEmpty(heapSize)) {
        // The -1 default makes unparsable text fail like a non-positive number: "512m" leaves -1
        // and "0" gives 0, and both are rejected, while "512" passes.
        int explicit = -1;
        try {
          explicit = Integer.parseInt(heapSize);
        } catch (NumberFormatException ignore) {}

        if (explicit <= 0) {
          throw new IllegalArgumentException(AspectJBundle.message("compiler.ajc.bad.heap"));
        }
      }

      // The heap size goes on as the original string, so an empty value reaches the test
      // unchanged.
      final String message = AjIdeaCompiler.testCompiler(myProject, ajcPath, heapSize);
      Messages.showInfoMessage(message, AspectJBundle.message("compiler.ajc.test.ok"));
    } catch (Exception ex) {
      Messages.showErrorDialog(ex.getMessage(), AspectJBundle.message("compiler.ajc.error"));
    }
  }

  private static void checkCompilerJar(final String ajcPath) throws Exception {
    // Turns a false check into an IOException whose localized message names the path, so the
    // chooser and the Test button both fail through the same exception path.
    if (!AjBuildProcessParametersProvider.checkCompilerJar(ajcPath)) {
      throw new IOException(AjJpsBundle.message("aj.compiler.path.incorrect", ajcPath));
    }
  }

  @NotNull
  public JPanel getComponent() {
    return myPanel;
  }

  @NotNull
  public String getAjcPath() {
    // Trims the text and converts separators to '/', so " C:\aj\tools.jar " comes back as
    // "C:/aj/tools.jar".
    return FileUtil.toSystemIndependentName(myAjcPath.getText().trim());
  }

  public void setAjcPath(@NotNull String ajcPath) {
    myAjcPath.setText(FileUtil.toSystemDependentName(ajcPath));
  }

  @NotNull
  public String getHeapSize() {
    return myHeapSize;
  }

  public void setHeapSize(@NotNull String heapSize) {
    myHeapSize = heapSize;
  }

  @NotNull
  public String getCmdLineParams() {
    return myCmdLineParams.getText().trim(); // return trimmed text
  }

  public void setCmdLineParams(@NotNull String params) {
    // Stored as given; only the getter trims, so spaces at either end stay in the editor until the
    // value is read.
    myCmdLineParams.setText(params);
  }

  public boolean isGenerateDebugInfo() {
    return myGenerateDebugInfo.isSelected();
  }

  public void setGenerateDebugInfo(boolean isDebugInfo) {
    myGenerateDebugInfo.setSelected(isDebugInfo);
  }

  public boolean isExplicitAspectPath() {
    return myExplicitAspectPath.isSelected();
  }

  public void setExplicitAspectPath(boolean explicitAspectPath) {
    myExplicitAspectPath.setSelected(explicitAspectPath);
    // The panel is enabled here directly because Swing's setSelected fires no ActionEvent, so the
    // checkbox listener does not run for programmatic changes.
    myAspectPathPanel.setEnabled(explicitAspectPath);
  }

  public boolean isDelegateToJavac() {
    return myDelegateToJavac.isSelected();
  }

  public void setDelegateToJavac(boolean useJavac) {
    myDelegateToJavac.setSelected(useJavac);
  }

  public boolean areAptOptionsEnabled() {
    return myAptOptionsEnabled.isSelected();
  }

  public void setAptOptionsEnabled(boolean aptEnabled) {
    myAptOptionsEnabled.setSelected(aptEnabled);
  }

  @NotNull
  public List<AjPathEntries.Entry> getAspectPathEntries() {
    // The cast holds because createUIComponents is the only place this field is assigned, always
    // with an AjPathPanel.
    return ((AjPathPanel)myAspectPathPanel).getEntries();
  }

  public void setAspectPathEntries(@Nullable List<AjPathEntries.Entry> entries) {
    ((AjPathPanel)myAspectPathPanel).setEntries(entries);
  }

  /**
   * Builds the form layout.
   */
  private void $$$setupUI$$$() {
    createUIComponents();
    myPanel = new JPanel();
    // Eight rows by five columns: labels sit in column 0, fields span columns 1 to 3 and the Test
    // button takes column 4; rows run path, parameters, debug info, explicit path, spacer, path
    // panel, javac and annotation processing.
    myPanel.setLayout(new GridLayoutManager(8, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    final Font panelFont = myPanel.getFont();
    // Titles the border "Ajc Options" in a font rebuilt from the panel's own name, style and size.
    myPanel.setBorder(PlainSmallWithIndent.createTitledBorder(null, "Ajc Options", 0, 0,
                                                              new Font(panelFont.getName(), panelFont.getStyle(), panelFont.getSize()), null));
    final JLabel label1 = new JLabel();
    label1.setText("Path to Ajc compiler:");
    myPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                            GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myAjcPath = new TextFieldWithBrowseButton();
    myAjcPath.setText("");
    myPanel.add(myAjcPath, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                               GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                               GridConstraints.SIZEPOLICY_FIXED,
                                               null, new Dimension(150, -1), null));
    myTestButton = new JButton();
    myTestButton.setText("Test");
    myTestButton.setMnemonic('T');
    myTestButton.setDisplayedMnemonicIndex(0);
    myPanel.add(myTestButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
                                                  null, null, null));
    final JLabel label2 = new JLabel();
    label2.setText("Command line parameters:");
    myPanel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                            GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myCmdLineParams = new RawCommandLineEditor();
    myCmdLineParams.setDialogCaption("Command line parameters");
    myPanel.add(myCmdLineParams, new GridConstraints(1, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                     GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                     GridConstraints.SIZEPOLICY_FIXED,
                                                     null, null, null));
    myGenerateDebugInfo = new JBCheckBox();
    myGenerateDebugInfo.setText("Generate debug info");
    myPanel.add(myGenerateDebugInfo, new GridConstraints(2, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                                         GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myExplicitAspectPath = new JCheckBox();
    myExplicitAspectPath.setText("Explicit aspect path");
    myPanel.add(myExplicitAspectPath,
                new GridConstraints(3, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                                    null, null, null));
    // Spans all five columns of row 5 and fills both ways; it is the only component whose vertical
    // policy can grow, so it takes any extra height.
    myPanel.add(myAspectPathPanel,
                new GridConstraints(5, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                    GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    myDelegateToJavac = new JBCheckBox();
    myDelegateToJavac.setText("Delegate to Javac");
    myDelegateToJavac.setToolTipText("Use Javac to compile modules without AspectJ facet or with post-compile weaving enabled");
    myPanel.add(myDelegateToJavac,
                new GridConstraints(6, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
                                    null));
    myAptOptionsEnabled = new JCheckBox();
    myAptOptionsEnabled.setToolTipText("Produce annotation processing options (for experimental Ajc builds which are able to handle them)");
    myAptOptionsEnabled.setText("Enable annotation processing options");
    myPanel.add(myAptOptionsEnabled,
                new GridConstraints(7, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                                    null, null, null));
    final Spacer spacer1 = new Spacer();
    // Holds row 4 open between the explicit-path checkbox and the path panel; it wants to grow
    // horizontally but may shrink vertically.
    myPanel.add(spacer1, new GridConstraints(4, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                             GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                             null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same panel as getComponent.
    return myPanel;
  }
}
