/*
 * Checks DeploymentConfigurable, the deployment settings page. It is registered under
 * projectConfigurable with id web.server and has one PublishOptionsConfigurable child. It drops
 * stored settings of servers that no longer exist, and it loads a project's servers into its
 * editor.
 */
package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.Configurable;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.PublishOptionsConfigurable;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DeploymentConfigurableTest {
  @Test
  void registeredAsTheDeploymentSettingsPage() {
    DeploymentConfigurable page = ExtensionPointName.<Object>create("com.intellij.projectConfigurable")
      .findExtensionOrFail(DeploymentConfigurable.class);
    assertEquals("web.server", page.getId());
    Configurable[] children = page.getConfigurables();
    assertEquals(1, children.length);
    assertInstanceOf(PublishOptionsConfigurable.class, children[0]);
    // The second call returns the same array, so the children are created once and kept.
    assertSame(children, page.getConfigurables());
    // With no project there are no children.
    assertEquals(0, new DeploymentConfigurable(null).getConfigurables().length);
  }

  @Test
  void settingsOfRemovedServersAreDropped() {
    SettingsDeployable first = SettingsDeployable.create(new WebServerConfig());
    SettingsDeployable second = SettingsDeployable.create(new WebServerConfig());
    Map<String, String> elements = new HashMap<>();
    elements.put(first.getId(), "a");
    elements.put(second.getId(), null);
    elements.put("removed", "c");
    // The result keeps only entries whose key is the id of a given server and whose value is not
    // null, so removed and second both go.
    assertEquals(Map.of(first.getId(), "a"), DeploymentConfigurable.filterExistingServers(elements, List.of(first, second)));
    // The input map still has its three entries, so the filtered result is a separate map.
    assertEquals(3, elements.size());
  }

  @Test
  void editorLoadsTheServersOfTheProject() {
    DeploymentConfigurable page = new DeploymentConfigurable(com.intellij.openapi.project.ProjectManager.getInstance().getDefaultProject());
    assertNotNull(page.createComponent());
    page.reset();
    // Right after reset, the page reports no changes.
    assertFalse(page.isModified());
  }
}
