package com.intellij.spring.webflow.util;

import com.intellij.openapi.module.Module;
import com.intellij.spring.model.utils.SpringCommonUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Whether a module can use Spring Web Flow: its libraries hold the flow definition registry, which both Web Flow 1.0
 * and 2.0 have.
 */
public class WebflowUtil {
  private WebflowUtil() {
  }

  public static boolean isWebFlowAvailable(@Nullable Module module) {
    return module != null &&
           SpringCommonUtils.findLibraryClass(module, "org.springframework.webflow.definition.registry.FlowDefinitionRegistry") != null;
  }
}
