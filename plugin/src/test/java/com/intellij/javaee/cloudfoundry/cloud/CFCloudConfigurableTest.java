/*
 * Tests the Cloud Foundry settings form against a version 2 server configuration. reset copies the
 * configuration into the form, isModified compares the two, and apply validates the form and
 * writes it back. An empty email or organization makes apply throw with a named message.
 */
package com.intellij.javaee.cloudfoundry.cloud;

import com.intellij.javaee.cloudfoundry.CFVersion;
import com.intellij.openapi.options.ConfigurationException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CFCloudConfigurableTest {
  /**
   * Builds a V2 configuration with a fixed password and API URL; the email, organization and space
   * are passed in.
   */
  private static CFServerConfiguration v2(String email, String organization, String space) {
    CFServerConfiguration configuration = new CFServerConfiguration();
    configuration.setVersion(CFVersion.V2);
    configuration.setEmail(email);
    configuration.setPassword("secret");
    configuration.setApiUrl("https://api.localhost");
    configuration.setOrganization(organization);
    configuration.setSpace(space);
    return configuration;
  }

  @Test
  void resetFormMatchesItsConfigurationAndAppliesTheSameValues() throws ConfigurationException {
    CFServerConfiguration configuration = v2("dev@localhost", "org", "dev");
    CFCloudConfigurable configurable = new CFCloudConfigurable(configuration);
    assertNotNull(configurable.createComponent());
    configurable.reset();
    // Right after reset, a valid configuration reads as unmodified.
    assertFalse(configurable.isModified());
    configurable.apply();
    assertEquals("https://api.localhost", configuration.getApiUrl());
    assertEquals("org", configuration.getOrganization());
    assertEquals("dev", configuration.getSpace());
    // After apply the port is 80, although the configuration never set a port.
    assertEquals(80, configuration.getPort());
    // A typed API URL (no known provider) keeps the trust flag only as the box says.
    assertFalse(configuration.isTrustSelfSignedCert());
  }

  @Test
  void missingCredentialsOrV2TargetFailValidationAndCountAsModified() {
    CFCloudConfigurable noEmail = new CFCloudConfigurable(v2("", "org", "dev"));
    noEmail.reset();
    // With an empty email the form counts as modified even right after reset.
    assertTrue(noEmail.isModified());
    assertEquals("Email required", assertThrows(ConfigurationException.class, noEmail::apply).getMessage());

    CFCloudConfigurable noOrganization = new CFCloudConfigurable(v2("dev@localhost", "", "dev"));
    noOrganization.reset();
    // Email is filled here, so the error moves on to the empty V2 organization.
    assertEquals("Organization required", assertThrows(ConfigurationException.class, noOrganization::apply).getMessage());
  }
}
