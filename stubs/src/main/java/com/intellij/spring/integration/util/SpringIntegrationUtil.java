// Stand-in for the host: helpers of the Spring Integration plug-in (the stand-in host has no libraries or beans).
package com.intellij.spring.integration.util;

import com.intellij.openapi.module.Module;
import com.intellij.spring.model.SpringBeanPointer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;

public final class SpringIntegrationUtil {
  private SpringIntegrationUtil() {
  }

  public static boolean isSpringIntegrationUsed(@Nullable Module module) {
    return false;
  }

  public static @NotNull Collection<SpringBeanPointer> getMessageChannels(@NotNull Module module) {
    return Collections.emptyList();
  }
}
