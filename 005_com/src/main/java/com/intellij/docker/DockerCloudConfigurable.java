/*
 * Provides the settings form for a Docker cloud connection, where the user picks one of three
 * modes: a Unix socket, a TCP endpoint with an optional certificates folder, or a named
 * docker-machine. reset copies a stored configuration into the radio buttons, fields and machine
 * combo box, isModified compares them back, and applyCoreTo writes the chosen mode into a
 * configuration. In machine mode, one background task lists machine names with their states, and
 * selecting a machine starts a second task that writes that machine's API URL and certificates
 * path into myConfiguration. canCheckConnection reports false in machine mode until that second
 * task has finished. mySkipLoadMachineSettings mutes the combo box listener whenever the code
 * changes the selection itself.
 */
package com.intellij.docker;

import com.intellij.docker.i18n.DockerBundle;
import com.intellij.docker.machine.DockerConnectionInfo;
import com.intellij.docker.machine.DockerMachine;
import com.intellij.docker.machine.DockerMachineConfigurable;
import com.intellij.docker.machine.DockerMachineException;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.process.ProcessNotCreatedException;
import com.intellij.icons.AllIcons;
import com.intellij.ide.DataManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ex.Settings;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.util.CloudConfigurableBase;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.ui.components.labels.SwingActionLink;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerCloudConfigurable extends CloudConfigurableBase<DockerCloudConfiguration> {

  private static final Logger LOG = Logger.getInstance(DockerCloudConfigurable.class);
  private static final String UNIX_PROTOCOL_PREFIX = "unix://";

  private JTextField myEmailTextField;
  private JPasswordField myPasswordField;
  private JPanel myMainPanel;
  private JTextField myApiUrlTextField;
  private TextFieldWithBrowseButton myCertificatesPathTextField;
  private ComboBox<MachineItem> myMachineComboBox;
  private JPanel myMappingPanel;
  private JPanel myPathMappingPlaceHolder;
  private JBRadioButton myUseFileSocketRadioButton;
  private JRadioButton myUseTCPSocketRadioButton;
  private JBRadioButton myUseDockerMachine;
  private JPanel myTCPPanel;
  private SwingActionLink myDockerMachineErrorLinkLabel;
  private CollectionComboBoxModel<MachineItem> myMachineComboBoxModel;
  private DockerPathMappingEditor myPathMappingEditor;
  /**
   * Set only by updateDockerMachineSettings and cleared by resetDockerMachineSettings;
   * canCheckConnection reads it. It is volatile because it is read and written from separate
   * threads.
   */
  private volatile boolean myMachineSettingsLoaded;
  /**
   * While true, loadMachineSettings and updateConnectionComponentsAvailability return at once.
   * Each setter wraps a programmatic selection change in try/finally, so the flag is cleared even
   * if that change throws.
   */
  private boolean mySkipLoadMachineSettings;
  /**
   * The executable whose machines were last listed. loadMachines returns early while it is
   * unchanged, so showing the panel again does not list machines again; reset sets it to null to
   * force a fresh listing.
   */
  private String myLatestDockerMachineExecutable;
  private final MachineItemColoredListCellRenderer myMachineCellRenderer;


  public DockerCloudConfigurable(DockerCloudConfiguration cloudConfiguration) {
    super(DockerCloudType.getInstance(), cloudConfiguration);
    // Has to come first: it creates every component that the rest of the constructor wires up.
    $$$setupUI$$$(); // UI initializer
    myCertificatesPathTextField.addBrowseFolderListener(DockerBundle.getText("DockerCloudConfigurable.chooser.certificates.title"),
                                                        null, null,
                                                        FileChooserDescriptorFactory.createSingleFolderDescriptor(),
                                                        TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT);
    // SHOWING_CHANGED fires both when the panel is shown and when it is hidden, so the machine
    // list is refreshed on each change while machine mode is selected. loadMachines itself skips
    // the work when the executable is unchanged.
    myMainPanel.addHierarchyListener(new HierarchyListener() {
      public void hierarchyChanged(HierarchyEvent e) {
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 &&
            myUseDockerMachine.isSelected()) {
          loadMachines();
        }
      }
    });

    myMachineComboBoxModel = new CollectionComboBoxModel<MachineItem>();
    myMachineComboBox.setModel(myMachineComboBoxModel);
    // Fires on user picks and on programmatic selection changes alike, so every programmatic
    // change that should not load settings sets mySkipLoadMachineSettings first.
    myMachineComboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        loadMachineSettings();
      }
    });
    myMachineCellRenderer = new MachineItemColoredListCellRenderer();
    myMachineComboBox.setRenderer(myMachineCellRenderer);

    myDockerMachineErrorLinkLabel.setVisible(false);

    myUseFileSocketRadioButton.addActionListener(e -> updateConnectionComponentsAvailability());
    myUseDockerMachine.addActionListener(e -> updateConnectionComponentsAvailability());
    myUseTCPSocketRadioButton.addActionListener(e -> updateConnectionComponentsAvailability());

    // Sets only the initial mode for each platform: macOS and other Unix systems start on the
    // socket option, and elsewhere that option is hidden and TCP is chosen. reset may then switch
    // the mode to match the stored configuration.
    if (SystemInfo.isMac) {
      myUseFileSocketRadioButton.setSelected(true);
      myUseFileSocketRadioButton.setText("Docker for Mac");
    }
    else if (SystemInfo.isUnix) {
      myUseFileSocketRadioButton.setSelected(true);
    }
    else {
      myUseFileSocketRadioButton.setVisible(false);
      myUseTCPSocketRadioButton.setSelected(true);
    }
    // The path mapping editor is hidden on Linux, but its items are still read and written in
    // every mode.
    myMappingPanel.setVisible(!SystemInfo.isLinux);

    myPathMappingEditor = new DockerPathMappingEditor();
    myPathMappingPlaceHolder.add(myPathMappingEditor.getPanel());
  }

  private void selectDockerMachineConfigurable() {
    // Finds the enclosing settings dialog through the panel's data context. When the panel is not
    // inside one, settings is null and the link does nothing.
    Settings settings = Settings.KEY.getData(DataManager.getInstance().getDataContext(myMainPanel));
    if (settings != null) {
      final Configurable dockerMachineConfigurable = findDockerMachineConfigurable(settings);
      settings.select(dockerMachineConfigurable);
    }
  }

  @Nullable
  private DockerMachineConfigurable findDockerMachineConfigurable() {
    final Settings settings = Settings.KEY.getData(DataManager.getInstance().getDataContext(myMainPanel));
    return settings != null ? (DockerMachineConfigurable)findDockerMachineConfigurable(settings) : null;
  }

  @Nullable
  private static Configurable findDockerMachineConfigurable(@NotNull Settings settings) {
    return settings.find("reference.settingsDialog.application.dockerMachine");
  }

  @NotNull
  private String getRelevantDockerMachineExecutable() {
    final DockerMachineConfigurable dockerMachineConfigurable = findDockerMachineConfigurable();
    if (dockerMachineConfigurable != null && StringUtil.isNotEmpty(dockerMachineConfigurable.getDockerMachineExecutable())) {
      return dockerMachineConfigurable.getDockerMachineExecutable();
    }
    //noinspection ConstantConditions
    return DockerSettings.getInstance().getDockerMachinePath();
  }

  private void updateConnectionComponentsAvailability() {
    // reset calls this after its guarded selection, and the guard stops nested calls made while
    // the selection is being set.
    if (mySkipLoadMachineSettings) return;
    myMachineComboBox.setEnabled(myUseDockerMachine.isSelected());
    if (myUseDockerMachine.isSelected()) {
      loadMachines();
    }
    // The third argument applies the enabled state to the TCP panel's child fields as well, so the
    // URL and certificates fields are editable only in TCP mode.
    UIUtil.setEnabled(myTCPPanel, myUseTCPSocketRadioButton.isSelected(), true);
  }

  /**
   * Wipes the connection settings loaded for a machine, empties the list and disables the combo
   * box until a new listing arrives. If the model still reports a selection afterwards, a
   * stateless copy of it is added and selected with the guard set, so no settings load is started.
   */
  private void clearMachines() {
    resetDockerMachineSettings();
    myMachineComboBoxModel.removeAll();
    myMachineComboBox.setEnabled(false);
    final MachineItem selectedItem = myMachineComboBoxModel.getSelected();
    if (selectedItem != null) {
      final MachineItem machineItem = selectedItem.toStored();
      myMachineComboBoxModel.add(machineItem);

      mySkipLoadMachineSettings = true;
      try {
        myMachineComboBox.setSelectedItem(machineItem);
      }
      finally {
        mySkipLoadMachineSettings = false;
      }
    }
  }

  private void loadMachines() {
    final String executable = getRelevantDockerMachineExecutable();
    // Comparing executables, not a timestamp, means switching to another docker-machine binary
    // triggers a new listing, while a repeated show or mode switch does not.
    if (StringUtil.equals(myLatestDockerMachineExecutable, executable)) {
      return;
    }

    myLatestDockerMachineExecutable = executable;
    clearMachines();
    resetDockerMachineSettings();
    MachineItem selectedMachineItem = myMachineComboBoxModel.getSelected();
    myMachineComboBoxModel.removeAll();
    // Puts the previous selection back as the only entry, so the combo box keeps showing it while
    // the listing runs.
    myMachineComboBoxModel.add(selectedMachineItem);

    final DockerMachine machine = DockerMachine.getDockerMachine(executable);
    setDockerMachineErrorNotificationsVisible(false);
    // Captured on the UI thread so that the error callback below can run while the current modal
    // settings dialog is still open.
    final ModalityState modalityState = ModalityState.current();
    new TaskWithResult<List<MachineItem>>("Loading machines") {
      @Override
      protected List<MachineItem> doPerform() {
        try {
          // Queries the status of each listed name one by one. Names whose status is null are
          // dropped, so only machines with a known state reach the combo box.
          return machine.ls()
            .stream()
            .map(name -> new MachineItem(name, machine.statusFor(name)))
            .filter(MachineItem::hasKnownState)
            .collect(Collectors.toList());
        }
        catch (DockerMachineException e) {
          // Only a failure to start the process, for example a wrong executable path, reveals the
          // "Configure executable" link and the error icon. The rethrown exception is caught and
          // logged by TaskWithResult.run, so processResult does not run and the combo box stays
          // disabled.
          if (ExceptionUtil.causedBy(e, ProcessNotCreatedException.class)) {
            ApplicationManager.getApplication().invokeLater(
              () -> setDockerMachineErrorNotificationsVisible(true),
              modalityState
            );
          }
          throw e;
        }
      }

      @Override
      protected void processResult(List<MachineItem> machineItems) {
        // Runs on the UI thread. The fresh items replace the list, the previous selection is
        // matched by name, and its connection settings are then loaded.
        myMachineComboBox.setEnabled(true);
        myMachineComboBoxModel.removeAll();
        myMachineComboBoxModel.add(machineItems);
        setDockerMachineErrorNotificationsVisible(false);
        updateSelectedMachineItem();
        loadMachineSettings();
      }
    }.queue();
  }

  private void setDockerMachineErrorNotificationsVisible(boolean visible) {
    myDockerMachineErrorLinkLabel.setVisible(visible);
    myMachineCellRenderer.setError(visible);
    // Changing the renderer's flag does not repaint anything by itself, so the combo box is
    // repainted here to show or hide the icon.
    myMachineComboBox.repaint();
  }

  private void loadMachineSettings() {
    // The reset happens before the mode check, so any URL and certificates loaded for an earlier
    // machine never survive a selection change or a switch away from machine mode.
    if (mySkipLoadMachineSettings) return;

    resetDockerMachineSettings();
    if (!myUseDockerMachine.isSelected()) return;
    final MachineItem machineItem = myMachineComboBoxModel.getSelected();
    if (machineItem != null) {
      machineItem.loadSettings();
    }
  }

  /**
   * Writes to the configuration held by the base class, the same object that
   * updateDockerMachineSettings fills and canCheckConnection relies on.
   */
  private void resetDockerMachineSettings() {
    myMachineSettingsLoaded = false;
    myConfiguration.setApiUrl(null);
    myConfiguration.setCertificatesPath(null);
  }

  private void updateDockerMachineSettings(@NotNull DockerConnectionInfo connectionInfo) {
    myConfiguration.setApiUrl(connectionInfo.getApiUrl());
    myConfiguration.setCertificatesPath(connectionInfo.getCertificatesPath());
    myMachineSettingsLoaded = true;
  }

  protected JComponent getMainPanel() {
    return myMainPanel;
  }

  protected JTextField getEmailTextField() {
    return myEmailTextField;
  }

  protected JPasswordField getPasswordField() {
    return myPasswordField;
  }

  @Override
  public boolean isModified() {
    // Each mode checks only the values that applyCoreTo would write for it. In machine mode only
    // the machine name and the path mappings count, because the URL and certificates are derived
    // from the machine.
    if (myUseDockerMachine.isSelected()) {
      MachineItem selected = myMachineComboBoxModel.getSelected();
      final String machine = selected != null ? selected.getName() : null;
      return !StringUtil.equals(machine, myConfiguration.getMachine()) ||
             !ContainerUtil.equalsIdentity(myPathMappingEditor.getItems(), myConfiguration.getPathMappings());
    }
    if (myUseFileSocketRadioButton.isSelected()) {
      return !StringUtil.equals(getDefaultUnixSocketApiUrl(), myConfiguration.getApiUrl()) ||
             !StringUtil.isEmpty(myConfiguration.getMachine()) ||
             !ContainerUtil.equalsIdentity(myPathMappingEditor.getItems(), myConfiguration.getPathMappings());
    }
    return !StringUtil.equals(myApiUrlTextField.getText(), myConfiguration.getApiUrl()) ||
           !StringUtil.equals(myCertificatesPathTextField.getText(), myConfiguration.getCertificatesPath()) ||
           !StringUtil.isEmpty(myConfiguration.getMachine())  ||
           !ContainerUtil.equalsIdentity(myPathMappingEditor.getItems(), myConfiguration.getPathMappings());
  }

  public boolean canCheckConnection() {
    if (myUseDockerMachine.isSelected()) {
      // In machine mode the connection details exist only after loadSettings has written them, so
      // checking earlier would use an empty URL.
      return myMachineSettingsLoaded;
    }
    return true;
  }

  // the method is called straight before form creation
  private void createUIComponents() {
    // The link sits beside the machine combo box, and its action opens the docker-machine page of
    // the settings dialog so the executable can be set.
    myDockerMachineErrorLinkLabel = new SwingActionLink(new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        selectDockerMachineConfigurable();
      }
    });
  }

  @Contract(pure = true)
  @NotNull
  private static String getDefaultUnixSocketApiUrl() {
    return UNIX_PROTOCOL_PREFIX + "/var/run/docker.sock";
  }


  public void reset() {
    // A stored machine name takes priority over the stored URL. The machine is shown as a
    // stateless item, selected with the guard set, and its state appears once loadMachines
    // finishes.
    if (myConfiguration.getMachine() != null) {
      // Clearing the cached executable forces the next loadMachines call to list machines, even if
      // the executable is the same as before.
      myLatestDockerMachineExecutable = null;
      MachineItem machineItem = new MachineItem(myConfiguration.getMachine(), null);
      myMachineComboBoxModel.add(machineItem);

      mySkipLoadMachineSettings = true;
      try {
        myMachineComboBox.setSelectedItem(machineItem);
      }
      finally {
        mySkipLoadMachineSettings = false;
      }
      myUseDockerMachine.setSelected(true);
      updateSelectedMachineItem();
    }
    else if (isUnixDomainSocketCanBeUsed() && isUnixDomainSocketApiUrl(myConfiguration.getApiUrl())) {
      myUseFileSocketRadioButton.setSelected(true);
    }
    else {
      myApiUrlTextField.setText(myConfiguration.getApiUrl());
      myCertificatesPathTextField.setText(myConfiguration.getCertificatesPath());
      myUseTCPSocketRadioButton.setSelected(true);
    }
    myPathMappingEditor.setItems(myConfiguration.getPathMappings());

    // Calling setSelected on a radio button does not fire its ActionListener, so this call applies
    // the enabled states, and starts machine loading in machine mode, for whichever mode reset
    // picked.
    updateConnectionComponentsAvailability();
  }

  @Contract(pure = true)
  private static boolean isUnixDomainSocketApiUrl(@Nullable final String apiUrl) {
    return apiUrl != null && apiUrl.startsWith(UNIX_PROTOCOL_PREFIX);
  }

  /**
   * Selects the last model item whose name matches the current selection, or the first item when
   * nothing is selected. For example, a selected placeholder "dev" with items [default, dev] moves
   * the selection to the freshly listed "dev". If no name matches, the old selection is kept. The
   * guard stops this from starting a settings load.
   */
  private void updateSelectedMachineItem() {
    if (myMachineComboBoxModel.isEmpty()) {
      return;
    }
    MachineItem selectedEqualItem = myMachineComboBoxModel.getSelected();
    for (MachineItem machineItem : myMachineComboBoxModel.getItems()) {
      if (selectedEqualItem == null || StringUtil.equals(selectedEqualItem.getName(), machineItem.getName())) {
        selectedEqualItem = machineItem;
      }
    }

    mySkipLoadMachineSettings = true;
    try {
      myMachineComboBoxModel.setSelectedItem(selectedEqualItem);
    }
    finally {
      mySkipLoadMachineSettings = false;
    }
  }

  @Override
  protected void applyCoreTo(DockerCloudConfiguration cloudConfiguration) throws ConfigurationException {
    // Socket mode always writes the default socket URL and clears the certificates and machine, so
    // a TCP URL typed earlier is not kept.
    if (myUseFileSocketRadioButton.isSelected()) {
      cloudConfiguration.setApiUrl(getDefaultUnixSocketApiUrl());
      cloudConfiguration.setCertificatesPath(null);
      cloudConfiguration.setMachine(null);
    }
    else if (myUseDockerMachine.isSelected()){
      @Nullable String myMachine = null;
      if (myUseDockerMachine.isSelected()) {
        final MachineItem machineItem = myMachineComboBoxModel.getSelected();
        if (machineItem != null) myMachine = machineItem.getName();
      }
      cloudConfiguration.setMachine(myMachine);
    }
    else if (myUseTCPSocketRadioButton.isSelected()) {
      String apiUrl = myApiUrlTextField.getText();
      // An empty certificates path is accepted and stored as typed. A non-empty path must exist on
      // disk, otherwise the apply fails with that path in the message.
      if (StringUtil.isEmpty(apiUrl)) {
        throw new RuntimeConfigurationError(DockerBundle.getText("DockerCloudConfigurable.error.apiUrlRequired"));
      }
      String certificatesPath = myCertificatesPathTextField.getText();
      if (!StringUtil.isEmpty(certificatesPath) && !new File(certificatesPath).exists()) {
        throw new RuntimeConfigurationError(DockerBundle.getText("DockerCloudConfigurable.error.certificatesFolder.missing", certificatesPath));
      }
      cloudConfiguration.setApiUrl(apiUrl);
      cloudConfiguration.setCertificatesPath(certificatesPath);
      cloudConfiguration.setMachine(null);
    }
    else {
      throw new RuntimeConfigurationError("No connection specified");
    }
    // Reached in every mode that did not throw, so path mappings are saved whichever connection
    // mode is used.
    cloudConfiguration.setPathMappings(myPathMappingEditor.getItems());
  }

  @Override
  protected boolean isCoreConfigEqual(DockerCloudConfiguration cloudConfiguration, DockerCloudConfiguration cloudConfiguration1) {
    // Extends the base comparison with the URL, the certificates path and the mappings. The
    // mappings are compared with haveEqualElements, unlike isModified.
    return super.isCoreConfigEqual(cloudConfiguration, cloudConfiguration1) &&
           Comparing.equal(cloudConfiguration.getApiUrl(), cloudConfiguration1.getApiUrl()) &&
           Comparing.equal(cloudConfiguration.getCertificatesPath(), cloudConfiguration1.getCertificatesPath()) &&
           Comparing.haveEqualElements(cloudConfiguration.getPathMappings(), cloudConfiguration1.getPathMappings());
  }

  @Contract(pure = true)
  private static boolean isUnixDomainSocketCanBeUsed() {
    // True on macOS as well, so reset can restore socket mode there.
    return SystemInfo.isUnix;
  }

  // builds the form layout
  private void $$$setupUI$$$() {
    // Must run before the layout is built, because it creates the error link label that is added
    // to the panel further down.
    createUIComponents();
    myMainPanel = new JPanel();
    // A 10-row, 3-column grid. Row 9 holds a spacer that takes up extra height, so the controls
    // stay packed at the top.
    myMainPanel.setLayout(new GridLayoutManager(10, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.setName("");
    myMainPanel.add(new Spacer(), new GridConstraints(9, 0, 1, 1, 0, 2, 1, 6, null, null, null));

    final JBLabel emailLabel = new JBLabel();
    // The email and password widgets are built but hidden; the protected getters hand them to the
    // base class.
    emailLabel.setVisible(false);
    emailLabel.setText("Email:");
    myMainPanel.add(emailLabel, new GridConstraints(7, 0, 1, 1, 8, 0, 0, 0, null, null, null));

    final JBLabel passwordLabel = new JBLabel();
    passwordLabel.setVisible(false);
    passwordLabel.setText("Password:");
    myMainPanel.add(passwordLabel, new GridConstraints(8, 0, 1, 1, 8, 0, 0, 0, null, null, null));

    myUseFileSocketRadioButton = new JBRadioButton();
    myUseFileSocketRadioButton.setText("Unix socket");
    myMainPanel.add(myUseFileSocketRadioButton, new GridConstraints(1, 0, 1, 3, 8, 0, 0, 0, null, null, null, 2));

    final JLabel connectLabel = new JBLabel();
    connectLabel.setText("Connect to Docker daemon with:");
    myMainPanel.add(connectLabel, new GridConstraints(0, 0, 1, 3, 8, 0, 3, 0, null, null, null));

    myTCPPanel = new JPanel();
    myTCPPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // The TCP panel spans rows 4 and 5. Its URL and certificates fields are enabled or disabled as
    // a group by updateConnectionComponentsAvailability.
    myMainPanel.add(myTCPPanel, new GridConstraints(4, 0, 2, 3, 0, 3, 3, 3, null, null, null, 4));

    final JLabel apiUrlLabel = new JBLabel();
    apiUrlLabel.setText("Engine API URL:");
    myTCPPanel.add(apiUrlLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));

    final JLabel certificatesLabel = new JBLabel();
    certificatesLabel.setText("Certificates folder:");
    myTCPPanel.add(certificatesLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));

    myApiUrlTextField = new JTextField();
    myTCPPanel.add(myApiUrlTextField,
                   new GridConstraints(0, 1, 1, 1, 8, 0, 6, 0, new Dimension(250, -1), new Dimension(150, -1), null));

    myCertificatesPathTextField = new TextFieldWithBrowseButton();
    myTCPPanel.add(myCertificatesPathTextField, new GridConstraints(1, 1, 1, 1, 0, 1, 6, 0, null, null, null));

    myUseDockerMachine = new JBRadioButton();
    myUseDockerMachine.setText("Docker Machine:");
    myMainPanel.add(myUseDockerMachine, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 2));

    myMappingPanel = new JPanel();
    myMappingPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(myMappingPanel, new GridConstraints(6, 0, 1, 3, 0, 3, 3, 3, null, null, null));

    myPathMappingPlaceHolder = new JPanel();
    myPathMappingPlaceHolder.setLayout(new BorderLayout(0, 0));
    myMappingPanel.add(myPathMappingPlaceHolder, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));

    final JLabel pathMappingsLabel = new JBLabel();
    pathMappingsLabel.setText("Path mappings:");
    myMappingPanel.add(pathMappingsLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    myMachineComboBox = new ComboBox<>();
    myMainPanel.add(myMachineComboBox, new GridConstraints(2, 1, 1, 1, 8, 0, 2, 0, new Dimension(250, -1), null, null));

    myEmailTextField = new JTextField();
    myEmailTextField.setVisible(false);
    myMainPanel.add(myEmailTextField, new GridConstraints(7, 1, 1, 2, 8, 1, 6, 0, null, new Dimension(150, -1), null));

    myPasswordField = new JPasswordField();
    myPasswordField.setVisible(false);
    myMainPanel.add(myPasswordField, new GridConstraints(8, 1, 1, 2, 8, 1, 6, 0, null, new Dimension(150, -1), null));

    myUseTCPSocketRadioButton = new JRadioButton();
    myUseTCPSocketRadioButton.setText("TCP socket");
    myMainPanel.add(myUseTCPSocketRadioButton, new GridConstraints(3, 0, 1, 3, 8, 0, 0, 0, null, null, null, 2));

    myDockerMachineErrorLinkLabel.setText("Configure executable");
    // Placed in the third column of the Docker Machine row. It stays hidden until machine listing
    // fails to start the process.
    myMainPanel.add(myDockerMachineErrorLinkLabel, new GridConstraints(2, 2, 1, 1, 8, 0, 6, 0, null, null, null));

    emailLabel.setLabelFor(myEmailTextField);
    passwordLabel.setLabelFor(myPasswordField);
    apiUrlLabel.setLabelFor(myApiUrlTextField);
    certificatesLabel.setLabelFor(myCertificatesPathTextField);

    // The group makes the three mode buttons mutually exclusive, so the isSelected checks
    // elsewhere see exactly one chosen mode.
    final ButtonGroup connectionGroup = new ButtonGroup();
    connectionGroup.add(myUseDockerMachine);
    connectionGroup.add(myUseTCPSocketRadioButton);
    connectionGroup.add(myUseFileSocketRadioButton);
  }

  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  /**
   * A machine name with the status reported for it, or null when unknown. It is an inner class so
   * that loadSettings can write into the enclosing form. The check in loadSettings compares
   * instances by reference, so each listing creates new identities.
   */
  private class MachineItem {
    private final String myName;
    private final String myState;

    public MachineItem(String name, @Nullable String state) {
      myName = name;
      myState = state;
    }

    public String getName() {
      return myName;
    }

    @Nullable
    public String getState() {
      return myState;
    }

    public boolean hasKnownState() {
      return myState != null;
    }

    @NotNull
    public MachineItem toStored() {
      // Drops the state so the item shows as unknown. It is used for the placeholder kept in the
      // list while machines reload.
      return new MachineItem(myName, null);
    }

    @Override
    public String toString() {
      // For example, name "dev" with a null state gives "dev (Unknown/Error)". The combo box
      // renderer shows only the name and draws the state as a hint instead.
      return myName + " (" + (myState == null ? "Unknown/Error" : myState) + ")";
    }

    public void loadSettings() {
      // The executable is resolved at call time, so a path just typed on the docker-machine page
      // is used.
      final String machineExecutable = getRelevantDockerMachineExecutable();
      final DockerMachine machine = DockerMachine.getDockerMachine(machineExecutable);
      resetDockerMachineSettings();
      new TaskWithResult<DockerConnectionInfo>(DockerBundle.getText("DockerCloudConfigurable.task.loading.machines.title")) {
        @Override
        protected DockerConnectionInfo doPerform() {
          return machine.getDockerConnectionInfo(myName);
        }

        @Override
        protected void processResult(DockerConnectionInfo connectionInfo) {
          // The result is discarded if the selection has changed to another item in the meantime,
          // including a fresh item with the same name after a reload. This keeps a slow reply from
          // overwriting the settings of a newer choice.
          if (myMachineComboBoxModel.getSelected() != MachineItem.this) return;
          updateDockerMachineSettings(connectionInfo);
        }
      }.queue();
    }
  }

  /**
   * A background task that cannot be cancelled and is bound to no project. doPerform runs off the
   * UI thread, and processResult runs on the UI thread only when doPerform returned normally.
   */
  private abstract static class TaskWithResult<T> extends Task.Backgroundable {
    public TaskWithResult(@NotNull String title) {
      super(null, title, false);
    }

    public void run(@NotNull ProgressIndicator indicator) {
      indicator.setIndeterminate(true);
      try {
        final T result = doPerform();
        // The result is handed to the UI thread because processResult implementations touch Swing
        // components.
        UIUtil.invokeLaterIfNeeded(() -> processResult(result));
      }
      catch (RuntimeException e) {
        LOG.debug(e);
      }
    }

    protected abstract T doPerform();

    protected abstract void processResult(T result);
  }

  private static class MachineItemColoredListCellRenderer extends ColoredListCellRenderer<MachineItem> {

    /**
     * Kept as a char array because that is the form paintHint takes.
     */
    private char[] myHint;
    private boolean myError;

    private MachineItemColoredListCellRenderer() {
    }

    private void setHint(String hint) {
      myHint = hint == null? null : hint.toCharArray();
    }

    public void setError(boolean error) {
      myError = error;
    }

    @Override
    protected void customizeCellRenderer(@NotNull JList<? extends MachineItem> list, MachineItem value, int index, boolean selected, boolean hasFocus) {
      // The hint is reset for every cell, so a null value, which happens when nothing is selected,
      // shows neither a name nor the previous cell's state.
      String hint = null;
      if (value != null) {
        append(value.getName());
        hint = value.getState();
      }
      setHint(hint);
    }

    @Override
    protected void doPaint(Graphics2D g) {
      // The hint and the error icon are painted after the base rendering, so they are drawn on top
      // of the name.
      super.doPaint(g);
      if (myHint != null) {
        DockerConfigurablesUtil.paintHint(g, this, myHint);
      }
      if (myError) {
        DockerConfigurablesUtil.paintHintIcon(g, this, AllIcons.Ide.Error);
      }
    }
  }
}
