/*
 * Checks only that the registered endpoint SEM contributor can register its providers with an
 * empty registrar without throwing.
 */
package com.intellij.spring.ws.jam;

import com.intellij.semantic.SemContributor;
import com.intellij.semantic.SemRegistrar;
import org.junit.jupiter.api.Test;

class SpringWebServiceSemContributorTest {
  @Test
  void theDescriptorsContributorRegistersTheEndpointModels() {
    SemContributor.EP_NAME.findExtensionOrFail(SpringWebServiceSemContributor.class).registerSemProviders(new SemRegistrar() { });
  }
}
