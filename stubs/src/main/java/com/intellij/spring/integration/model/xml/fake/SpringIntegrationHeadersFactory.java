// Stand-in for the host: the message headers known in a module (none in the stand-in host).
package com.intellij.spring.integration.model.xml.fake;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.Set;

public class SpringIntegrationHeadersFactory {
  public static @NotNull SpringIntegrationHeadersFactory getInstance(@NotNull Module module) {
    return new SpringIntegrationHeadersFactory();
  }

  public @NotNull Set<SpringIntegrationHeader> getHeaders() {
    return Collections.emptySet();
  }
}
