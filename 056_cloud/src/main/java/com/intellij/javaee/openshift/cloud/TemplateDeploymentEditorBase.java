/*
 * Edits the settings of a deployment configuration, filling a project combo box from a live server
 * and editing a list of template parameters. setupComponents must run first, because it creates
 * the parameter editor and the error text area that later calls use. loadServerData opens a
 * temporary connection and runs doLoadServerData on the runtime's task executor. Results and
 * errors are passed back to the UI thread with invokeLater. Until projects arrive, the combo box
 * holds a loading placeholder that getSelectedItem rejects. The stored project name is reselected
 * once the list is filled.
 */
package com.intellij.javaee.openshift.cloud;

import com.intellij.icons.AllIcons;
import com.intellij.javaee.openshift.agent.cloud.os3.OS3TemplateParameterDefinition;
import com.intellij.javaee.openshift.agent.cloud.os3.OS3TemplateParameterDefinitionImpl;
import com.intellij.javaee.openshift.cloud.view.OS3TemplateParametersEditor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.ServerConnectionManager;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.hash.HashSet;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;

public abstract class TemplateDeploymentEditorBase extends SettingsEditor<OSDeploymentConfiguration> {
  /**
   * Set by subclasses and only applied to the combo box after the project list finishes loading;
   * if loading fails, it is never selected.
   */
  private String myStoredProjectName;
  /**
   * Only ever set to true, on the UI thread, in loadProjects; nothing here resets it.
   */
  private boolean myProjectsLoaded = false;
  private OS3TemplateParametersEditor myTemplateParametersEditor;

  private JTextArea myErrorMessageTextArea;

  protected abstract JComboBox<String> getProjectsComboBox();

  protected abstract JPanel getErrorMessagePlaceholder();

  protected abstract JPanel getTemplateParametersEditorPlaceHolder();

  /**
   * Called on the UI thread right after the project list is filled, so subclasses can react to the
   * finished load.
   */
  protected abstract void updateLoadingState();

  /**
   * The combo box is left disabled here and nothing in this class enables it again, so enabling it
   * is left to subclasses.
   */
  protected void setupComponents() {
    setupErrorMessagePanel();
    getProjectsComboBox().setEnabled(false);
    // This placeholder item is removed by removeAllItems in loadProjects, and getSelectedItem
    // rejects it if it is still selected.
    getProjectsComboBox().addItem(getLoadingText());
    myTemplateParametersEditor = new OS3TemplateParametersEditor();
    getTemplateParametersEditorPlaceHolder().add(myTemplateParametersEditor.getPanel());
  }

  protected void setupErrorMessagePanel() {
    myErrorMessageTextArea = new JTextArea();
    myErrorMessageTextArea.setEditable(false);
    myErrorMessageTextArea.setOpaque(false);
    myErrorMessageTextArea.setLineWrap(true);
    // The placeholder is expected to use BorderLayout: the icon goes west and the wrapping text
    // fills the center; showError makes it visible.
    getErrorMessagePlaceholder().add(new JLabel(AllIcons.General.Error), BorderLayout.WEST);
    getErrorMessagePlaceholder().add(myErrorMessageTextArea, BorderLayout.CENTER);
  }

  /**
   * Each definition is copied into a new Impl, so edits in the table do not change the objects
   * passed in.
   */
  protected void setTemplateParameters(List<? extends OS3TemplateParameterDefinition> parameterDefinitions) {
    myTemplateParametersEditor.setItems(ContainerUtil.map(parameterDefinitions,
            p -> new OS3TemplateParameterDefinitionImpl(p)));
  }

  /**
   * Returns copies, so callers can change them without touching the editor's rows; a null item
   * list becomes an empty list.
   */
  protected List<OS3TemplateParameterDefinitionImpl> getTemplateParameters() {
    List<OS3TemplateParameterDefinitionImpl> parameterDefinitions = myTemplateParametersEditor.getItems();
    return parameterDefinitions == null ? Collections.emptyList() : ContainerUtil.map(parameterDefinitions,
            p -> new OS3TemplateParameterDefinitionImpl(p));
  }

  /**
   * Stops at the first required parameter whose value is null or of length zero; a value of only
   * spaces counts as filled.
   */
  protected void checkRequiredParameters() throws ConfigurationException {
    for (OS3TemplateParameterDefinitionImpl p : getTemplateParameters()) {
      if (p.isRequired()) {
        if (StringUtil.isEmpty(p.getValue())) {
          throw new ConfigurationException(OSBundle.getText("OSDeploymentConfiguration.os3.parameter.required", p.getName()));
        }
      }
    }
  }

  /**
   * Runs on the executor thread, so the network call stays off the UI thread; the set drops
   * duplicate names but does not keep server order.
   */
  private void loadProjects(@NotNull OS3ServerRuntimeInstance os3ServerRuntimeInstance) throws ServerRuntimeException {
    Set<String> projectNames = new HashSet<>();
    os3ServerRuntimeInstance.getProjects().forEach(p -> projectNames.add(p.getName()));
    // ModalityState.any lets the update run even while a modal settings dialog is open.
    ApplicationManager.getApplication().invokeLater(() -> {
      getProjectsComboBox().removeAllItems();
      projectNames.forEach(pn -> getProjectsComboBox().addItem(pn));
      myProjectsLoaded = true;
      updateLoadingState();
      // Selection happens after the items are added; if the stored name is not in the list, the
      // non-editable combo keeps its current selection.
      if (!StringUtil.isEmpty(getStoredProjectName())) {
        getProjectsComboBox().setSelectedItem(getStoredProjectName());
      }
    }, ModalityState.any());
  }

  protected String getLoadingText() {
    return OSBundle.getText("OSDeploymentConfiguration.os3.state.loading");
  }

  /**
   * A null selection, an empty string, or the loading placeholder all throw; for example, a combo
   * still showing only the loading text fails validation.
   */
  protected String getSelectedItem(JComboBox comboBox, String itemName) throws ConfigurationException {
    Object selectedItem = comboBox.getSelectedItem();
    if (selectedItem == null) {
      throw new ConfigurationException(OSBundle.getText("OSDeploymentConfiguration.os3.selection.required", itemName));
    }

    String selectedValue = selectedItem.toString();
    if (StringUtil.isEmpty(selectedValue) || StringUtil.equals(selectedValue, getLoadingText())) {
      throw new ConfigurationException(OSBundle.getText("OSDeploymentConfiguration.os3.selection.required", itemName));
    }

    return selectedValue;
  }

  /**
   * Safe to call from any thread, because the text change and visibility switch are posted to the
   * UI thread.
   */
  protected void showError(@NotNull String errorMessage) {
    ApplicationManager.getApplication().invokeLater(() -> {
      myErrorMessageTextArea.setText(errorMessage);
      getErrorMessagePlaceholder().setVisible(true);
    }, ModalityState.any());
  }

  protected final void loadServerData(RemoteServer<OSCloudConfiguration> remoteServer) {
    ServerConnection connection = ServerConnectionManager.getInstance().createTemporaryConnection(remoteServer);
    connection.connectIfNeeded(new ServerConnector.ConnectionCallback() {
      @Override
      public void connected(@NotNull ServerRuntimeInstance serverRuntimeInstance) {
        OS3ServerRuntimeInstance os3ServerRuntimeInstance = (OS3ServerRuntimeInstance)serverRuntimeInstance;
        // A ServerRuntimeException from the load is shown in the error panel; other exceptions are
        // not caught here.
        os3ServerRuntimeInstance.getTaskExecutor().submit(() -> {
          try {
            doLoadServerData(os3ServerRuntimeInstance);
          }
          catch (ServerRuntimeException e) {
            showError(e.getMessage());
          }
        });
      }

      @Override
      public void errorOccurred(@NotNull String error) {
        showError(error);
      }
    });
  }

  /**
   * Subclasses that load more data should still call this, or the project list is never filled.
   */
  protected void doLoadServerData(OS3ServerRuntimeInstance os3ServerRuntimeInstance) throws ServerRuntimeException {
    loadProjects(os3ServerRuntimeInstance);
  }

  protected String getStoredProjectName() {
    return myStoredProjectName;
  }

  protected void setStoredProjectName(String storedProjectName) {
    myStoredProjectName = storedProjectName;
  }

  protected final boolean areProjectsLoaded() {
    return myProjectsLoaded;
  }
}
