package com.intellij.docker.machine;

import com.intellij.docker.DockerConfigurablesUtil;
import com.intellij.docker.DockerSettings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerMachineConfigurable implements SearchableConfigurable, Configurable.NoScroll {
  @NonNls public static final String ID = "reference.settingsDialog.application.dockerMachine";

  @NonNls public static final String HELP_TOPIC = "reference.settingsdialog.project.docker";

  private JPanel myMainPanel;

  private JBLabel myDockerMachineExecutableLabel;

  private TextFieldWithBrowseButton myDockerMachineExecutableField;
  private JBLabel myCheckResultLabel;
  private TextFieldWithBrowseButton myDockerComposeExecutableField;

  private final ReentrantLock myLock;

  private String myScheduledDockerMachineExecutable;

  private ScheduledExecutorService myScheduledExecutorService;
  private JBTextFieldWithHint myDockerMachineExecutableTextField;

  public DockerMachineConfigurable() {
    $$$setupUI$$$();
    myLock = new ReentrantLock();
    myScheduledExecutorService = ConcurrencyUtil.newSingleScheduledThreadExecutor("Docker Machine Version");
  }

  @NotNull
  @Override
  public String getId() {
    return ID;
  }

  @Nls
  @Override
  public String getDisplayName() {
    return "Docker";
  }

  @NotNull
  @Override
  public String getHelpTopic() {
    return HELP_TOPIC;
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    // disposeUIResources shuts the executor down, so a page shown again gets a new one.
    if (myScheduledExecutorService.isShutdown()) {
      myScheduledDockerMachineExecutable = null;
      myScheduledExecutorService = ConcurrencyUtil.newSingleScheduledThreadExecutor("Docker Machine Version");
    }
    FileChooserDescriptor fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFileOrExecutableAppDescriptor();

    myDockerMachineExecutableField
      .addActionListener(new ComponentWithBrowseButton.BrowseFolderActionListener<>("Select Docker Machine Executable",
                                                                                   "",
                                                                                   myDockerMachineExecutableField,
                                                                                   null,
                                                                                   fileChooserDescriptor,
                                                                                   TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT));

    myDockerMachineExecutableField.getTextField().getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        updateDockerMachineExecutable();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        updateDockerMachineExecutable();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        updateDockerMachineExecutable();
      }
    });



    FileChooserDescriptor dcChooserDescriptor = new FileChooserDescriptor(true, false, false, false, false, false);
    dcChooserDescriptor.withFileFilter(v -> StringUtil.startsWith(v.getName(), "docker-compose"));
    myDockerComposeExecutableField.addBrowseFolderListener("Choose Docker Compose Executable Location", null,
                                                           null, dcChooserDescriptor);


    myCheckResultLabel.setVisible(false);

    return myMainPanel;
  }

  private void updateDockerMachineExecutable() {
    if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
      return;
    }

    myDockerMachineExecutableTextField.setHint(null);

    myCheckResultLabel.setVisible(false);

    ModalityState modalityState = ModalityState.current();

    myLock.lock();
    try {
      boolean hasToBeScheduled = myScheduledDockerMachineExecutable == null;

      myScheduledDockerMachineExecutable = myDockerMachineExecutableField.getText();
      if (hasToBeScheduled) {
        myScheduledExecutorService.schedule(() -> {
          String dockerMachineExecutable;

          myLock.lock();
          try {
            dockerMachineExecutable = myScheduledDockerMachineExecutable;

            myScheduledDockerMachineExecutable = null;
          }
          finally {
            myLock.unlock();
          }

          DockerMachine dockerMachine = DockerMachine.getDockerMachine(dockerMachineExecutable);
          try {
            String version = dockerMachine.version();

            ApplicationManager.getApplication().invokeLater(() -> {
              onSuccess(version);
            }, modalityState);
          }
          catch (RuntimeException e) {
            String errorMessage = e.getMessage();

            ApplicationManager.getApplication().invokeLater(() -> {
              onError(errorMessage);
            }, modalityState);
          }
        }, 500, TimeUnit.MILLISECONDS);
      }
    }
    finally {
      myLock.unlock();
    }
  }

  protected void onError(String errorMessage) {
    myDockerMachineExecutableTextField.setVisible(true);
    myDockerMachineExecutableTextField.setHint(null);
    myDockerMachineExecutableTextField.setHintIcon(UIUtil.getBalloonErrorIcon());

    myCheckResultLabel.setVisible(true);
    myCheckResultLabel.setText(errorMessage);
    myCheckResultLabel.setForeground(JBColor.RED);
    myCheckResultLabel.setIcon(UIUtil.getBalloonErrorIcon());
  }

  protected void onSuccess(String stdout) {
    myDockerMachineExecutableTextField.setVisible(true);
    myDockerMachineExecutableTextField.setHint(DockerMachineUtil.getVersion(stdout));
    myDockerMachineExecutableTextField.setHintIcon(null);

    myCheckResultLabel.setVisible(false);
  }

  @Override
  public boolean isModified() {
    DockerSettings settings = DockerSettings.getInstance();

    return !StringUtil.equals(getDockerMachineExecutable(), settings.getDockerMachinePath()) ||
           !StringUtil.equals(myDockerComposeExecutableField.getText(), settings.getDockerComposePath());
  }

  @Override
  public void apply() throws ConfigurationException {
    DockerSettings.getInstance().setDockerMachinePath(getDockerMachineExecutable());
    DockerSettings.getInstance().setDockerComposePath(myDockerComposeExecutableField.getText());
  }

  public String getDockerMachineExecutable() {
    return myDockerMachineExecutableField.getText();
  }

  @Override
  public void reset() {
    String dockerMachinePath = DockerSettings.getInstance().getDockerMachinePath();

    myDockerMachineExecutableField.setText(dockerMachinePath);
    myDockerComposeExecutableField.setText(DockerSettings.getInstance().getDockerComposePath());
  }

  @Override
  public void disposeUIResources() {
    myScheduledExecutorService.shutdownNow();
  }

  @NotNull
  public JComponent getAnchor() {
    return myDockerMachineExecutableLabel;
  }

  private static class JBTextFieldWithHint extends JBTextField {
    private char[] myHint;
    private Icon myHintIcon;

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);

      if (myHint != null) {
        DockerConfigurablesUtil.paintHint(g, this, myHint);
      }

      if (myHintIcon != null) {
        DockerConfigurablesUtil.paintHintIcon(g, this, myHintIcon);
      }
    }

    public void setHint(@Nullable String value) {
      myHint = value == null ? null : value.toCharArray();

      repaint();
    }

    public void setHintIcon(@Nullable Icon value) {
      myHintIcon = value;

      repaint();
    }
  }

  private void createUIComponents() {
    myDockerMachineExecutableTextField = new JBTextFieldWithHint();

    myDockerMachineExecutableField = new TextFieldWithBrowseButton(myDockerMachineExecutableTextField);
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    createUIComponents();
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myDockerMachineExecutableLabel = new JBLabel();
    myDockerMachineExecutableLabel.setText("Docker Machine executable:");
    myMainPanel.add(myDockerMachineExecutableLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                                                                        null, null, null, 0, false));
    final TextFieldWithBrowseButton textFieldWithBrowseButton1 = myDockerMachineExecutableField;
    myMainPanel.add(textFieldWithBrowseButton1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                                    GridConstraints.FILL_HORIZONTAL,
                                                                    GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JBLabel jBLabel1 = new JBLabel();
    jBLabel1.setText("Docker Compose executable:");
    myMainPanel.add(jBLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                                                  GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null,
                                                  0, false));
    final TextFieldWithBrowseButton textFieldWithBrowseButton2 = new TextFieldWithBrowseButton();
    myDockerComposeExecutableField = textFieldWithBrowseButton2;
    myMainPanel.add(textFieldWithBrowseButton2, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                                    GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JBLabel jBLabel2 = new JBLabel();
    myCheckResultLabel = jBLabel2;
    jBLabel2.setForeground(new Color(-65536));
    myMainPanel.add(jBLabel2, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                  GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null,
                                                  0, false));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                 GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    myDockerMachineExecutableLabel.setLabelFor(textFieldWithBrowseButton1);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }
}
