/*
 * Adapts a FrameworkSupportProvider to the AbstractFrameworkIntegrationAction contract by
 * forwarding the description, library info and template list calls to the provider given at
 * construction. The action holds no other state and computes nothing itself.
 */
package com.intellij.spring.ws.actions.generate.patterns.transport;

import com.intellij.openapi.module.Module;
import com.intellij.spring.model.actions.patterns.frameworks.AbstractFrameworkIntegrationAction;
import com.intellij.spring.model.actions.patterns.frameworks.FrameworkSupportProvider;
import com.intellij.spring.model.actions.patterns.frameworks.ui.LibrariesInfo;
import com.intellij.spring.model.actions.patterns.frameworks.ui.TemplateInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BasicDelegateFrameworkIntegrationAction extends AbstractFrameworkIntegrationAction {
  /**
   * Set once by the constructor and never reassigned here. Every getter reads it, so it must be
   * non-null, as the constructor's annotation requires.
   */
  private FrameworkSupportProvider mySupportProvider;

  public BasicDelegateFrameworkIntegrationAction(@NotNull FrameworkSupportProvider supportProvider) {
    mySupportProvider = supportProvider;
  }

  public String getDescription() {
    return mySupportProvider.getDescription();
  }

  @Override
  public LibrariesInfo getLibrariesInfo(Module module) {
    return mySupportProvider.getLibrariesInfo(module);
  }

  @Override
  public List<TemplateInfo> getTemplateInfos(Module module) {
    return mySupportProvider.getTemplateInfos(module);
  }
}
