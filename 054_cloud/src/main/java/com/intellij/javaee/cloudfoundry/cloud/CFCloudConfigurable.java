/*
 * Edits a Cloud Foundry server configuration in a Swing form and copies values between the form
 * and the CFServerConfiguration given to the constructor. reset fills the form from that
 * configuration, apply validates the fields and writes them into it, and isModified compares a
 * freshly built copy against it. The selected version and cloud location decide through buildUI
 * which rows are visible. For version V2 a DelayedRunner watches the core fields (credentials,
 * URL, port, domain, location) and, when they change to a new valid value, connects through a
 * temporary server to fill the organization and space lists. OrganizationItem carries each loaded
 * organization's spaces, so picking an organization refills the space list.
 */
package com.intellij.javaee.cloudfoundry.cloud;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.javaee.cloudfoundry.CFProvider;
import com.intellij.javaee.cloudfoundry.CFVersion;
import com.intellij.javaee.cloudfoundry.agent.wrappers.CFOrganization;
import com.intellij.javaee.cloudfoundry.agent.wrappers.CFSpacesDomain;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.RemoteServerConfigurable;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.remoteServer.util.DelayedRunner;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.text.UniqueNameGenerator;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CFCloudConfigurable extends RemoteServerConfigurable implements UnnamedConfigurable {
  /**
   * The stored configuration: reset reads from it, apply writes into it and isModified compares
   * against it.
   */
  private final CFServerConfiguration myConfiguration;
  private final DelayedRunner myRunner;

  private JTextField myEmailTextField;
  private JPasswordField myPasswordField;
  private JPanel myMainPanel;
  private JComboBox myVersionComboBox;
  private JComboBox myProviderComboBox;
  private JBLabel myOrganizationLabel;
  private JBLabel mySpaceLabel;
  private JComboBox myOrganizationComboBox;
  private JComboBox mySpaceComboBox;
  private JBLabel myInstanceLabel;
  private JComboBox myLocationComboBox;
  private JTextField myCustomDomainTextField;
  private JBLabel myDomainLabel;
  private JBLabel myPortLabel;
  private JTextField myPortField;
  private JBLabel myProviderLabel;
  private JBCheckBox myTrustSelfSignedCertCheckBox;

  /**
   * True while reset is writing the fields, so the provider editor's listener does not clear the
   * organizations and spaces that reset is about to restore.
   */
  private boolean myInResetEditor = false;

  private CFCloudType myCloudInstance;
  /**
   * Last valid core settings seen by the runner's wasChanged; it is null before the first check
   * and after invalid input, which makes the next valid input count as a change.
   */
  private CFServerConfiguration myCoreConfiguration;

  public CFCloudConfigurable(CFServerConfiguration configuration) {
    myConfiguration = configuration;

    // The components must exist before any listener below is attached to them.
    $$$setupUI$$$();

    myCloudInstance = CFCloudType.getInstance();

    JComboBox cloudLocationComboBox = myLocationComboBox;
    // The location list is fixed; choosing another location re-runs buildUI, which toggles the
    // provider, domain and port rows.
    for (CFCloudLocation location : CFCloudLocation.LOCATIONS) {
      cloudLocationComboBox.addItem(location);
    }
    cloudLocationComboBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          buildUI();
        }
      }
    });
    myVersionComboBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(@NotNull ActionEvent e) {
        onVersionChanged();
      }
    });

    // The provider combo is editable, so the listener sits on its editor's document. Each edit of
    // the URL clears the loaded organizations and spaces, because they belong to the previous
    // endpoint, and refreshes visibility, because the trust checkbox depends on whether the text
    // is a known provider.
    JTextComponent providerText = (JTextComponent)myProviderComboBox.getEditor().getEditorComponent();
    providerText.getDocument().addDocumentListener(new DocumentAdapter() {
      protected void textChanged(@NotNull DocumentEvent e) {
        if (!myInResetEditor) {
          removeOrgSpaces();
          buildUI();
        }
      }
    });

    myOrganizationComboBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(@NotNull ActionEvent e) {
        // Spaces always follow the selected organization. Only an OrganizationItem from a load has
        // a space list; text typed into the editable box is a plain string, so the space list then
        // stays empty.
        mySpaceComboBox.removeAllItems();
        if (myOrganizationComboBox.getSelectedItem() instanceof OrganizationItem) {
          OrganizationItem selectedOrganization = (OrganizationItem)myOrganizationComboBox.getSelectedItem();
          if (selectedOrganization != null) {
            for (String space : selectedOrganization.getSpaces()) {
              mySpaceComboBox.addItem(space);
            }
          }
        }
      }
    });

    // The versions are added after the version listener is attached, so the selection made while
    // filling the combo reaches onVersionChanged and the provider list matches the initial
    // version.
    for (CFVersion version : CFVersion.values()) {
      myVersionComboBox.addItem(version);
    }

    myRunner = new DelayedRunner(myMainPanel) {
      // Invalid core input reports a change and clears the snapshot, so the next valid input starts
      // a load. run() then finds the same error in loadSpacesAndOrganizations and returns without
      // connecting.
      protected boolean wasChanged() {
        CFServerConfiguration configuration = new CFServerConfiguration();
        try {
          applyCoreTo(configuration);
        } catch (ConfigurationException e) {
          myCoreConfiguration = null;
          return true;
        }

        // Core settings equal to the last snapshot mean no reload; a differing or first valid set
        // becomes the new snapshot.
        if (myCoreConfiguration != null && isCoreConfigEqual(myCoreConfiguration, configuration)) {
          return false;
        }

        myCoreConfiguration = configuration;

        // invoke run
        return true;
      }

      // Only V2 has organizations and spaces, so for V1 a detected change loads nothing.
      protected void run() {
        if (isV2()) {
          loadSpacesAndOrganizations();
        }
      }
    };
  }

  @Nullable
  public JComponent createComponent() {
    return myMainPanel;
  }

  private void removeOrgSpaces() {
    myOrganizationComboBox.removeAllItems();
    mySpaceComboBox.removeAllItems();

  }

  /**
   * Rebuilds visibility, then replaces the provider list with only the providers whose version
   * equals the selected one. Whatever was typed or chosen before is dropped along with the old
   * list.
   */
  private void onVersionChanged() {
    buildUI();

    CFVersion version = (CFVersion)myVersionComboBox.getSelectedItem();
    myProviderComboBox.removeAllItems();

    for (final CFProvider provider : CFProvider.values()) {
      if (provider.getVersion().equals(version)) {
        myProviderComboBox.addItem(provider);
      }
    }
  }

  /**
   * V2 shows organization and space and hides the cloud instance row, and shows the trust checkbox
   * only for a custom URL. Because getSelectedLocation reports GLOBAL for V2, the provider row is
   * always visible there. V1 shows the provider row only for GLOBAL, the domain only for
   * MICRO_OFFLINE and the port only for LOCAL.
   */
  private void buildUI() {
    boolean v2 = isV2();
    myOrganizationComboBox.setVisible(v2);
    myOrganizationLabel.setVisible(v2);
    mySpaceComboBox.setVisible(v2);
    mySpaceLabel.setVisible(v2);

    myTrustSelfSignedCertCheckBox.setVisible(v2 && !isKnownProvider());

    boolean v1 = !v2;
    myInstanceLabel.setVisible(v1);
    myLocationComboBox.setVisible(v1);

    CFCloudLocation location = getSelectedLocation();

    boolean global = location == CFCloudLocation.GLOBAL;
    myProviderComboBox.setVisible(global);
    myProviderLabel.setVisible(global);

    boolean microOffline = location == CFCloudLocation.MICRO_OFFLINE;
    myCustomDomainTextField.setVisible(microOffline);
    myDomainLabel.setVisible(microOffline);

    boolean local = location == CFCloudLocation.LOCAL;
    myPortField.setVisible(local);
    myPortLabel.setVisible(local);
  }

  /**
   * Reads the editor rather than the selection, so a typed URL comes back as a String and a picked
   * entry as a CFProvider.
   */
  private Object getSelectedProvider() {
    return myProviderComboBox.getEditor().getItem();
  }

  private boolean isKnownProvider() {
    return getSelectedProvider() instanceof CFProvider;
  }

  /**
   * V2 has no location choice and is treated as GLOBAL; for V1 the location combo decides.
   */
  private CFCloudLocation getSelectedLocation() {
    return isV2() ? CFCloudLocation.GLOBAL : (CFCloudLocation)myLocationComboBox.getSelectedItem();
  }

  private void loadSpacesAndOrganizations() {
    // The connection task needs a RemoteServer, so a temporary one is created under a name no
    // existing server uses and filled with the current core fields.
    RemoteServer<CFServerConfiguration> tempServer =
      RemoteServersManager.getInstance().createServer(myCloudInstance, generateServerName());
    CFServerConfiguration newConfiguration = tempServer.getConfiguration();

    try {
      applyCoreTo(newConfiguration);
    } catch (ConfigurationException e) {
      // Invalid core fields leave nothing to connect with; the lists keep their current contents.
      return;
    }

    // performAsync starts the task; run fetches the spaces domain from the V2 runtime and
    // postPerform receives it.
    new CFConnectionTask<CFSpacesDomain, CFServerRuntimeInstanceV2>(null, "Loading Spaces and Organizations", tempServer) {
      protected CFSpacesDomain run(@NotNull CFServerRuntimeInstanceV2 serverRuntime) throws ServerRuntimeException {
        return serverRuntime.getSpacesDomain();
      }

      @Override
      protected void postPerform(CFSpacesDomain spacesDomain) {
        // The current texts are captured before the lists are cleared, then matched by name
        // against the loaded organizations. For example, after reset puts the string "dev" in the
        // organization box, the loaded item named "dev" is selected, its listener fills the
        // spaces, and the earlier space text is set again. If no name matches, nothing is
        // selected.
        Object selectedOrganization = myOrganizationComboBox.getEditor().getItem();
        Object selectedSpace = mySpaceComboBox.getEditor().getItem();
        removeOrgSpaces();
        for (CFOrganization organization : spacesDomain.getOrganizations()) {
          myOrganizationComboBox.addItem(new OrganizationItem(organization));
        }
        for (int i = 0; selectedOrganization != null && i < myOrganizationComboBox.getItemCount(); i++) {
          Object item = myOrganizationComboBox.getItemAt(i);
          if (item.toString().equals(selectedOrganization.toString())) {
            myOrganizationComboBox.setSelectedItem(item);
            if (selectedSpace != null) {
              mySpaceComboBox.setSelectedItem(selectedSpace);
            }
            break;
          }
        }
      }
    }.performAsync();
  }

  private boolean isV2() {
    // Identity comparison works because CFVersion values are enum constants.
    return myVersionComboBox.getSelectedItem() == CFVersion.V2;
  }

  /**
   * Builds a complete copy from the form; input that fails validation counts as modified so the
   * error surfaces when applying.
   */
  public boolean isModified() {
    CFServerConfiguration configuration = new CFServerConfiguration();
    try {
      applyTo(configuration);
    } catch (ConfigurationException e) {
      return true;
    }

    return !isConfigEqual(myConfiguration, configuration);
  }

  /**
   * Covers only the fields that decide the connection. Organization and space are left out so that
   * choosing them does not make the runner reload the lists. The boolean is boxed so it goes
   * through Comparing.equal like the rest.
   */
  private static boolean isCoreConfigEqual(CFServerConfiguration configuration1, CFServerConfiguration configuration2) {
    return Comparing.equal(configuration1.getVersion(), configuration2.getVersion())
           && Comparing.equal(configuration1.getEmail(), configuration2.getEmail())
           && Comparing.equal(configuration1.getPassword(), configuration2.getPassword())
           && Comparing.equal(configuration1.getApiUrl(), configuration2.getApiUrl())
           && Comparing.equal(Boolean.valueOf(configuration1.isTrustSelfSignedCert()), Boolean.valueOf(configuration2.isTrustSelfSignedCert()))
           && Comparing.equal(configuration1.getPort(), configuration2.getPort())
           && Comparing.equal(configuration1.getDomain(), configuration2.getDomain())
           && Comparing.equal(configuration1.getLocationId(), configuration2.getLocationId());
  }

  private static boolean isConfigEqual(CFServerConfiguration configuration1, CFServerConfiguration configuration2) {
    return isCoreConfigEqual(configuration1, configuration2)
           && Comparing.equal(configuration1.getOrganization(), configuration2.getOrganization())
           && Comparing.equal(configuration1.getSpace(), configuration2.getSpace());
  }

  /**
   * Every check runs before anything is written: the core fields are validated into a scratch
   * configuration first, then organization and space, so a failing check leaves the target
   * unchanged. For V1 organization and space stay empty strings.
   */
  private void applyTo(CFServerConfiguration configuration) throws ConfigurationException {
    CFServerConfiguration validationCoreConfig = new CFServerConfiguration();
    applyCoreTo(validationCoreConfig);

    String organization = "";
    String space = "";
    if (isV2()) {
      Object selectedOrganization = myOrganizationComboBox.getEditor().getItem();
      if (selectedOrganization != null) {
        organization = selectedOrganization.toString();
      }
      if (StringUtil.isEmpty(organization)) {
        throw new ConfigurationException("Organization required");
      }

      Object selectedSpace = mySpaceComboBox.getEditor().getItem();
      if (selectedSpace != null) {
        space = selectedSpace.toString();
      }
      if (StringUtil.isEmpty(space)) {
        throw new ConfigurationException("Space required");
      }
    }

    // applyCoreTo blanks organization and space, so they are set after it.
    applyCoreTo(configuration);

    configuration.setOrganization(organization);
    configuration.setSpace(space);
  }

  private void applyCoreTo(CFServerConfiguration configuration) throws ConfigurationException {
    // Checks run in the order email, password, provider URL, port; the first failure is thrown,
    // and the configuration is written only after all of them pass.
    String email = myEmailTextField.getText();
    if (StringUtil.isEmpty(email)) {
      throw new RuntimeConfigurationError("Email required");
    }

    String password = new String(myPasswordField.getPassword());
    if (StringUtil.isEmpty(password)) {
      throw new RuntimeConfigurationError("Password required");
    }

    Object provider = getSelectedProvider();
    boolean knownProvider = isKnownProvider();
    String apiUrl;
    // A known provider supplies its fixed API URL; otherwise the editor text itself is the URL.
    if (knownProvider) {
      apiUrl = ((CFProvider)provider).getApiUrl();
    }
    else {
      apiUrl = (String)provider;
    }
    if (StringUtil.isEmpty(apiUrl)) {
      throw new RuntimeConfigurationError("Provider (API URL) required");
    }

    // Unless the local location is selected, a port that is empty or not a number falls back to 80.
    // For example, "abc" is stored as 80. The port is stored even when the port field is hidden.
    int port;
    try {
      port = parsePort();
    }
    catch (ConfigurationException e) {
      // For LOCAL the port row is visible and the port is required, so the parse error propagates.
      if (getSelectedLocation() == CFCloudLocation.LOCAL) {
        throw e;
      }
      port = 80;
    }

    configuration.setVersion((CFVersion)myVersionComboBox.getSelectedItem());
    configuration.setEmail(email);
    configuration.setPassword(password);
    configuration.setDomain(myCustomDomainTextField.getText());
    configuration.setPort(port);
    configuration.setApiUrl(apiUrl);
    // The location id is read from the location combo even for V2, where that row is hidden.
    configuration.setLocationId(((CFCloudLocation)myLocationComboBox.getSelectedItem()).getId());
    // Trust is stored only for a custom URL: a checked box with a known provider is saved as
    // false.
    configuration.setTrustSelfSignedCert(myTrustSelfSignedCertCheckBox.isSelected() && !knownProvider);

    // Core-only result; callers that need organization and space set them afterwards.
    configuration.setOrganization("");
    configuration.setSpace("");
  }

  public void apply() throws ConfigurationException {
    applyTo(myConfiguration);
  }

  /**
   * Order matters. Location and version are selected first because the version listener rebuilds
   * the provider list, and a provider selected earlier would be lost. A stored provider is shown
   * as itself; otherwise the raw API URL goes into the editor. Organization and space are set as
   * plain strings until a load replaces them with OrganizationItem entries.
   */
  public void reset() {
    myInResetEditor = true;
    try {
      myLocationComboBox.setSelectedItem(myConfiguration.getLocation());
      myVersionComboBox.setSelectedItem(myConfiguration.getVersion());

      myEmailTextField.setText(myConfiguration.getEmail());
      myPasswordField.setText(myConfiguration.getPassword());
      CFProvider provider = myConfiguration.getProvider();
      myProviderComboBox.setSelectedItem(provider == null ? myConfiguration.getApiUrl() : provider);
      myTrustSelfSignedCertCheckBox.setSelected(myConfiguration.isTrustSelfSignedCert());

      myOrganizationComboBox.setSelectedItem(myConfiguration.getOrganization());
      mySpaceComboBox.setSelectedItem(myConfiguration.getSpace());

      myCustomDomainTextField.setText(myConfiguration.getDomain());
      // The stored port is always written back as text, so a configuration saved with the fallback
      // shows 80 here.
      myPortField.setText(String.valueOf(myConfiguration.getPort()));

      buildUI();
    }
    finally {
      myInResetEditor = false;
    }
  }

  /**
   * Any text that Integer.parseInt rejects becomes a configuration error, including empty text.
   * For example "8080" gives 8080, while " 80" with a leading space fails.
   */
  private int parsePort() throws RuntimeConfigurationException {
    try {
      return Integer.parseInt(myPortField.getText());
    }
    catch (NumberFormatException e) {
      throw new RuntimeConfigurationException("Invalid port number");
    }
  }

  public void disposeUIResources() {
    // Releases the runner, which was created for the main panel, through Disposer when the form's
    // resources are disposed.
    Disposer.dispose(myRunner);
  }

  protected String generateServerName() {
    // UniqueNameGenerator tries candidates based on the cloud type's presentable name until the
    // condition accepts one. The condition accepts a name only when no existing server has exactly
    // that name.
    return UniqueNameGenerator.generateUniqueName(myCloudInstance.getPresentableName(), new Condition<String>() {
      public boolean value(String serverName) {
        for (RemoteServer<?> server : RemoteServersManager.getInstance().getServers()) {
          if (server.getName().equals(serverName)) {
            return false;
          }
        }
        return true;
      }
    });
  }

  /**
   * Builds the form components and their layout.
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    final JPanel panel1 = new JPanel();
    myMainPanel = panel1;
    // The grid has 11 rows and 2 columns. Rows 0 to 9 hold version, email, password, cloud
    // instance, provider, the trust checkbox spanning both columns, organization, space, domain
    // and port. Row 10 is a growing spacer that keeps them at the top.
    panel1.setLayout(new GridLayoutManager(11, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final Spacer spacer1 = new Spacer();
    panel1.add(spacer1, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JLabel label1 = new JBLabel();
    label1.setText("Username (email):");
    panel1.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JTextField textField1 = new JTextField();
    myEmailTextField = textField1;
    panel1.add(textField1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JLabel label2 = new JBLabel();
    label2.setText("Password:");
    panel1.add(label2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPasswordField passwordField1 = new JPasswordField();
    myPasswordField = passwordField1;
    panel1.add(passwordField1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JBLabel jBLabel1 = new JBLabel();
    myProviderLabel = jBLabel1;
    jBLabel1.setText("Provider (API URL):");
    panel1.add(jBLabel1, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JBLabel jBLabel2 = new JBLabel();
    myOrganizationLabel = jBLabel2;
    jBLabel2.setText("Organization:");
    panel1.add(jBLabel2, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JBLabel jBLabel3 = new JBLabel();
    mySpaceLabel = jBLabel3;
    jBLabel3.setText("Space:");
    panel1.add(jBLabel3, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label3 = new JBLabel();
    label3.setText("Version:");
    panel1.add(label3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JComboBox comboBox1 = new JComboBox();
    myVersionComboBox = comboBox1;
    comboBox1.setEditable(false);
    final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
    comboBox1.setModel(defaultComboBoxModel1);
    panel1.add(comboBox1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JComboBox comboBox2 = new JComboBox();
    myProviderComboBox = comboBox2;
    // Editable so that a custom API URL can be typed, which is why the code reads
    // getEditor().getItem() instead of the selection.
    comboBox2.setEditable(true);
    panel1.add(comboBox2, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JComboBox comboBox3 = new JComboBox();
    myOrganizationComboBox = comboBox3;
    // Organization and space are editable so that values can be entered before a load succeeds, or
    // without one.
    comboBox3.setEditable(true);
    comboBox3.setEnabled(true);
    final DefaultComboBoxModel defaultComboBoxModel2 = new DefaultComboBoxModel();
    comboBox3.setModel(defaultComboBoxModel2);
    panel1.add(comboBox3, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(310, 24), null));
    final JComboBox comboBox4 = new JComboBox();
    mySpaceComboBox = comboBox4;
    comboBox4.setEditable(true);
    comboBox4.setEnabled(true);
    final DefaultComboBoxModel defaultComboBoxModel3 = new DefaultComboBoxModel();
    comboBox4.setModel(defaultComboBoxModel3);
    panel1.add(comboBox4, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(310, 24), null));
    final JBLabel jBLabel4 = new JBLabel();
    myInstanceLabel = jBLabel4;
    jBLabel4.setText("Cloud instance:");
    panel1.add(jBLabel4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JComboBox comboBox5 = new JComboBox();
    myLocationComboBox = comboBox5;
    comboBox5.setEditable(false);
    final DefaultComboBoxModel defaultComboBoxModel4 = new DefaultComboBoxModel();
    comboBox5.setModel(defaultComboBoxModel4);
    panel1.add(comboBox5, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JTextField textField2 = new JTextField();
    myCustomDomainTextField = textField2;
    panel1.add(textField2, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JBLabel jBLabel5 = new JBLabel();
    myDomainLabel = jBLabel5;
    jBLabel5.setText("Domain:");
    panel1.add(jBLabel5, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JBLabel jBLabel6 = new JBLabel();
    myPortLabel = jBLabel6;
    jBLabel6.setText("Port:");
    panel1.add(jBLabel6, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JTextField textField3 = new JTextField();
    myPortField = textField3;
    panel1.add(textField3, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JBCheckBox jBCheckBox1 = new JBCheckBox();
    myTrustSelfSignedCertCheckBox = jBCheckBox1;
    ((AbstractButton)jBCheckBox1).setText("Trust self-signed certificates");
    panel1.add(jBCheckBox1, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  /**
   * Combo entry for a loaded organization: it displays the organization's name and keeps its
   * spaces for the organization listener. After a load, the earlier selection is matched against
   * this toString value.
   */
  private static class OrganizationItem {
    private CFOrganization myOrganization;

    public OrganizationItem(CFOrganization org) {
      myOrganization = org;
    }

    public String[] getSpaces() {
      return myOrganization.getSpaces();
    }

    public String toString() {
      return myOrganization.getName();
    }
  }
}
