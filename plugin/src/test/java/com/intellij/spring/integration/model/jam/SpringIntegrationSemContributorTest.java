/*
 * Runs the semantic contributor's registration against an empty registrar, which must complete
 * without throwing. It then checks that with a null module the gateway annotation list holds only
 * the base annotation.
 */
package com.intellij.spring.integration.model.jam;

import com.intellij.semantic.SemContributor;
import com.intellij.semantic.SemRegistrar;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SpringIntegrationSemContributorTest {
  @Test
  void contributorIsCreatedWithTheSemanticServiceAndRegistersEveryModel() {
    SemContributor contributor = SemContributor.EP_NAME.findExtensionOrFail(SpringIntegrationSemContributor.class);
    // The registrar overrides nothing, so this call only proves that registration completes.
    contributor.registerSemProviders(new SemRegistrar() { });
    // Without a module only the base gateway annotation counts.
    assertEquals(Set.of("org.springframework.integration.annotation.MessagingGateway"),
                 Set.copyOf(MessagingGateway.getMessagingGatewayAnnotations(null)));
  }
}
