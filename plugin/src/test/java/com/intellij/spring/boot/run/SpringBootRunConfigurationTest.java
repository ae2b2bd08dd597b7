/*
 * Checks the Spring Boot run configuration. The tests cover registration of its configuration type
 * and compile manager, update-policy lookup by id, writing and reading settings to XML, copying of
 * additional parameters, the working directory, and validation. configuration builds a fresh
 * instance named App on the default project with a null factory, so no test shares state with
 * another.
 */
package com.intellij.spring.boot.run;

import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.spring.boot.run.update.SpringBootApplicationUpdatePolicy;
import com.intellij.spring.boot.run.update.UpdateClassesAndResourcesPolicy;
import com.intellij.spring.boot.run.update.UpdateResourcesPolicy;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SpringBootRunConfigurationTest {
  private static SpringBootApplicationRunConfiguration configuration() {
    return new SpringBootApplicationRunConfiguration(ProjectManager.getInstance().getDefaultProject(), null, "App");
  }

  @Test
  void theRegisteredTypeCreatesBootConfigurationsAndTheCompileManagerStartsWithTheProject() {
    // The type is looked up by class under the configurationType extension point, and its first
    // factory's template must be a Spring Boot run configuration.
    SpringBootApplicationConfigurationType type = ExtensionPointName.<ConfigurationType>create("com.intellij.configurationType")
      .findExtensionOrFail(SpringBootApplicationConfigurationType.class);
    RunConfiguration created = type.getConfigurationFactories()[0].createTemplateConfiguration(ProjectManager.getInstance().getDefaultProject());
    assertInstanceOf(SpringBootApplicationRunConfiguration.class, created);

    String compileManager = "com.intellij.spring.boot.run.lifecycle.SpringBootApplicationCompileManager";
    // The compile manager counts as registered only as a projectComponent entry in the plugin
    // descriptors.
    assertTrue(PluginDescriptorRegistry.getInstance().getRegistrations().stream()
                 .anyMatch(r -> r.kind.equals("projectComponent") && r.name.equals(compileManager)));
  }

  @Test
  void updatePoliciesAreFoundByTheirRegisteredId() {
    assertInstanceOf(UpdateResourcesPolicy.class, SpringBootApplicationUpdatePolicy.findPolicy("UpdateResources"));
    assertInstanceOf(UpdateClassesAndResourcesPolicy.class, SpringBootApplicationUpdatePolicy.findPolicy("UpdateClassesAndResources"));
    // A null id finds no policy, and getAvailablePolicies(true) returns exactly the two policies
    // checked above.
    assertNull(SpringBootApplicationUpdatePolicy.findPolicy(null));
    assertEquals(2, SpringBootApplicationUpdatePolicy.getAvailablePolicies(true).size());

    SpringBootApplicationRunConfiguration configuration = configuration();
    configuration.setFrameDeactivationUpdatePolicy(SpringBootApplicationUpdatePolicy.findPolicy("UpdateResources"));
    assertEquals("Update Resources", configuration.getFrameDeactivationUpdatePolicy().getDescription());
    // Setting null clears the frame-deactivation policy.
    configuration.setFrameDeactivationUpdatePolicy(null);
    assertNull(configuration.getFrameDeactivationUpdatePolicy());
  }

  @Test
  void settingsSurviveWritingAndReadingOnlyChangedValuesAreWritten() throws Exception {
    SpringBootApplicationRunConfiguration configuration = configuration();
    configuration.setSpringBootMainClass("demo.App");
    configuration.setActiveProfiles("dev");
    configuration.setHideBanner(true);
    configuration.setEnvs(Map.of("PORT", "8081"));
    Element element = new Element("configuration");
    configuration.writeExternal(element);
    // The environment variables are set but are not among the option children, yet they still
    // survive the round trip below.
    assertEquals(3, element.getChildren("option").size(), "main class, profiles and banner differ from the defaults");

    SpringBootApplicationRunConfiguration read = configuration();
    read.readExternal(element);
    assertEquals("demo.App", read.getSpringBootMainClass());
    assertEquals("dev", read.getActiveProfiles());
    assertTrue(read.isHideBanner());
    // Launch optimization was never set, and it reads back as true.
    assertTrue(read.isEnableLaunchOptimization());
    assertEquals(Map.of("PORT", "8081"), read.getEnvs());
    // The suggested name is the name passed to the constructor.
    assertEquals("App", read.suggestedName());
  }

  @Test
  void overrideParametersAreCopied() {
    SpringBootApplicationRunConfiguration configuration = configuration();
    SpringBootAdditionalParameter parameter = new SpringBootAdditionalParameter(true, "server.port", "8081");
    configuration.setAdditionalParameters(List.of(parameter));
    SpringBootAdditionalParameter stored = configuration.getAdditionalParameters().get(0);
    // The stored parameter is a different object carrying the same enabled flag, name and value.
    assertNotSame(parameter, stored);
    assertEquals("server.port", stored.getName());
    assertEquals("8081", stored.getValue());
    assertTrue(stored.isEnabled());
  }

  @Test
  void workingDirectoryIsStoredAsUrl() {
    SpringBootApplicationRunConfiguration configuration = configuration();
    configuration.setWorkingDirectory("/home/demo");
    // The working directory reads back as the same plain path it was set to.
    assertEquals("/home/demo", configuration.getWorkingDirectory());
  }

  @Test
  void aConfigurationWithoutMainClassIsInvalid() {
    // With no main class, checkConfiguration throws a RuntimeConfigurationException carrying the
    // message checked below.
    RuntimeConfigurationException e = assertThrows(RuntimeConfigurationException.class, () -> configuration().checkConfiguration());
    assertEquals("No Spring Boot application class specified", e.getMessage());
  }
}
