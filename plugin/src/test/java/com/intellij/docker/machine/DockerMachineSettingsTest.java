/*
 * Checks that the version is read from docker-machine output, that the registered docker-machine
 * settings page stays in step with the application's DockerSettings, and that the path-mapping and
 * CLI-options pages refuse to apply incomplete values.
 */
package com.intellij.docker.machine;

import com.intellij.docker.DockerMappingConfigurable;
import com.intellij.docker.DockerSettings;
import com.intellij.docker.agent.settings.DockerPathMappingImpl;
import com.intellij.docker.cli.DockerParseCliConfigImpl;
import com.intellij.docker.cli.DockerParseCliConfigurable;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.ProjectManager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DockerMachineSettingsTest {
  @Test
  void versionIsReadFromDockerMachineOutput() {
    // The version is the word after "version", ending at the comma.
    assertEquals("0.16.2", DockerMachineUtil.getVersion("docker-machine version 0.16.2, build bd45ab13"));
    // The executable name may carry ".exe"; the "-rc1" suffix is cut and the leading "v" kept.
    assertEquals("v0.7.0", DockerMachineUtil.getVersion("docker-machine.exe version v0.7.0-rc1, build 1234"));
    // Output with no version, like null input, yields null.
    assertNull(DockerMachineUtil.getVersion("docker-machine: command not found"));
    assertNull(DockerMachineUtil.getVersion(null));
  }

  @Test
  void settingsPageStoresPathsInTheApplicationSettings() throws ConfigurationException {
    DockerSettings settings = DockerSettings.getInstance();
    assertNotNull(settings);
    assertEquals(DockerSettings.DEFAULT_DOCKER_COMPOSE_EXECUTABLE, settings.getDockerComposePath());
    // docker-machine cannot run here, so the default name or the /usr/local/bin copy is chosen.
    assertTrue(settings.getDockerMachinePath().endsWith(DockerMachineUtil.DEFAULT_DOCKER_MACHINE_EXECUTABLE));

    DockerMachineConfigurable page =
      ExtensionPointName.create("com.intellij.applicationConfigurable").findExtensionOrFail(DockerMachineConfigurable.class);
    // Builds the form that reset, isModified and apply then work on.
    assertNotNull(page.createComponent());
    page.reset();
    assertFalse(page.isModified());

    DockerSettings state = new DockerSettings();
    state.setDockerMachinePath("/opt/docker-machine");
    state.setDockerComposePath("/opt/docker-compose");
    // Replacing the settings state leaves the form holding the old values, so the page now reports
    // a change.
    settings.loadState(state);
    assertTrue(page.isModified());
    // Reset pulls the new values into the form, clearing the change.
    page.reset();
    assertEquals("/opt/docker-machine", page.getDockerMachineExecutable());
    assertFalse(page.isModified());
    // Apply writes the form back; the compose path set through the state survives.
    page.apply();
    assertEquals("/opt/docker-compose", settings.getDockerComposePath());
    page.disposeUIResources();
  }

  @Test
  void mappingAndCliDialogsRequireBothValues() throws ConfigurationException {
    DockerPathMappingImpl mapping = new DockerPathMappingImpl();
    DockerMappingConfigurable mappingPage = new DockerMappingConfigurable(mapping);
    mappingPage.reset();
    // The virtual machine path is checked before the local path, so with both empty its message
    // comes first.
    assertEquals("Virtual machine path is required", assertThrows(ConfigurationException.class, mappingPage::apply).getMessage());
    mapping.setVirtualMachinePath("/c/Users");
    mappingPage.reset();
    // Once the virtual machine path is set, the missing local path is the next error reported.
    assertEquals("Local path is required", assertThrows(ConfigurationException.class, mappingPage::apply).getMessage());

    DockerParseCliConfigImpl cli = new DockerParseCliConfigImpl();
    DockerParseCliConfigurable cliPage = new DockerParseCliConfigurable(cli, ProjectManager.getInstance().getDefaultProject());
    cliPage.reset();
    // An empty options line is refused.
    assertEquals("Specify CLI options", assertThrows(ConfigurationException.class, cliPage::apply).getMessage());
    cli.setCliOptionsLine("-p 8080:80 --name web");
    cli.setJsonPath("/tmp/container_settings.json");
    cliPage.reset();
    // With an options line and a JSON path set, apply succeeds and keeps the options unchanged.
    cliPage.apply();
    assertEquals("-p 8080:80 --name web", cli.getCliOptionsLine());
  }
}
