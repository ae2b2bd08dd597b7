/*
 * Tests two OpenShift UI parts. The Create Project action is registered and is visible only for
 * OpenShift 3 server nodes. A minimal template deployment editor starts with a disabled project
 * combo, gives back a selected project only when one is picked, and rejects a required template
 * parameter whose value is empty.
 */
package com.intellij.javaee.openshift.cloud;

import com.intellij.javaee.openshift.agent.cloud.os3.OS3TemplateParameterDefinition;
import com.intellij.javaee.openshift.cloud.action.CreateProjectAction;
import com.intellij.javaee.openshift.cloud.action.DownloadResourceAction;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.ServerConfiguration;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeStructure;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import java.lang.reflect.Method;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class OpenShiftActionsTest {
  /**
   * Wraps any configuration in a server node named "server", the form the visibility check takes.
   */
  private static <C> ServersTreeStructure.RemoteServerNode node(C configuration) {
    return new ServersTreeStructure.RemoteServerNode(new RemoteServer<C>() {
      @Override public @NotNull String getName() { return "server"; }
      @Override public @NotNull C getConfiguration() { return configuration; }
    });
  }

  @Test
  void createProjectIsShownOnlyForOpenShift3Servers() throws Exception {
    CreateProjectAction action = (CreateProjectAction)ActionManager.getInstance().getAction("OpenShift.CreateProject");
    assertNotNull(action);
    assertInstanceOf(DownloadResourceAction.class, ActionManager.getInstance().getAction("OpenShift.DownloadResource"));
    // isVisible4 is not public, so it is called by reflection after setAccessible.
    Method visible = CreateProjectAction.class.getDeclaredMethod("isVisible4", ServersTreeStructure.RemoteServerNode.class);
    visible.setAccessible(true);
    assertEquals(true, visible.invoke(action, node(new OSCloudConfiguration())));
    // An anonymous ServerConfiguration that is not an OpenShift one must hide the action.
    assertEquals(false, visible.invoke(action, node(new ServerConfiguration() {})));
  }

  /**
   * Supplies the three Swing parts the base editor works on. updateLoadingState does nothing, so
   * only the base class logic is tested.
   */
  private static final class Editor extends TemplateDeploymentEditorBase {
    final JComboBox<String> myProjects = new JComboBox<>();
    final JPanel myErrors = new JPanel();
    final JPanel myParameters = new JPanel();

    @Override protected JComboBox<String> getProjectsComboBox() { return myProjects; }
    @Override protected JPanel getErrorMessagePlaceholder() { return myErrors; }
    @Override protected JPanel getTemplateParametersEditorPlaceHolder() { return myParameters; }
    @Override protected void updateLoadingState() { }
  }

  /**
   * A parameter stub with a name, a value and a required flag, and nothing else.
   */
  private static OS3TemplateParameterDefinition parameter(String name, String value, boolean required) {
    return new OS3TemplateParameterDefinition() {
      @Override public String getName() { return name; }
      @Override public String getValue() { return value; }
      @Override public boolean isRequired() { return required; }
    };
  }

  @Test
  void loadingPlaceholderIsNoSelectionAndRequiredParametersMustBeFilled() throws ConfigurationException {
    Editor editor = new Editor();
    editor.setupComponents();
    // After setup, the combo is disabled while projects are treated as still loading.
    assertFalse(editor.myProjects.isEnabled());
    // With no real item selected, asking for the selection throws, with "Project" as the field
    // label.
    assertThrows(ConfigurationException.class, () -> editor.getSelectedItem(editor.myProjects, "Project"));
    editor.myProjects.addItem("demo");
    editor.myProjects.setSelectedItem("demo");
    assertEquals("demo", editor.getSelectedItem(editor.myProjects, "Project"));

    editor.setTemplateParameters(List.of(parameter("OPTIONAL", "", false), parameter("DB_USER", "admin", true)));
    // An empty optional parameter and a filled required one both pass the check.
    editor.checkRequiredParameters();
    editor.setTemplateParameters(List.of(parameter("DB_PASSWORD", "", true)));
    ConfigurationException error = assertThrows(ConfigurationException.class, editor::checkRequiredParameters);
    // The required parameter with an empty value fails the check, and the error names it.
    assertTrue(error.getMessage().contains("DB_PASSWORD"));
  }
}
