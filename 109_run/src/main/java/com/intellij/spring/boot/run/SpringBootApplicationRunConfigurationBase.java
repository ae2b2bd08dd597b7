/*
 * Settings contract of a Spring Boot run configuration. It pairs getters and setters for the main
 * class, launch flags, extra parameters, profiles, URL path and the update policy used on frame
 * deactivation.
 */
package com.intellij.spring.boot.run;

import com.intellij.openapi.module.Module;
import com.intellij.spring.boot.run.update.SpringBootApplicationUpdatePolicy;

import java.util.List;

/**
 * The settings of a Spring Boot application run configuration.
 */
public interface SpringBootApplicationRunConfigurationBase {
  Module getModule();

  String getSpringBootMainClass();

  void setSpringBootMainClass(String springBootMainClass);

  boolean isDebugMode();

  void setDebugMode(boolean value);

  boolean isEnableLaunchOptimization();

  void setEnableLaunchOptimization(boolean value);

  boolean isHideBanner();

  void setHideBanner(boolean value);

  boolean isEnableJmxAgent();

  void setEnableJmxAgent(boolean value);

  /**
   * This pair is deprecated but is still part of the contract, so implementers must still provide
   * both methods.
   */
  @Deprecated
  boolean isShowInDashboard();

  @Deprecated
  void setShowInDashboard(boolean value);

  List<SpringBootAdditionalParameter> getAdditionalParameters();

  void setAdditionalParameters(List<SpringBootAdditionalParameter> values);

  String getActiveProfiles();

  void setActiveProfiles(String activeProfiles);

  String getUrlPath();

  void setUrlPath(String urlPath);

  /**
   * Works with a policy object rather than its id. SpringBootApplicationUpdatePolicy.findPolicy
   * maps an id back to a registered policy.
   */
  SpringBootApplicationUpdatePolicy getFrameDeactivationUpdatePolicy();

  void setFrameDeactivationUpdatePolicy(SpringBootApplicationUpdatePolicy updatePolicy);

  void setIncludeProvidedScope(boolean value);

  boolean isIncludeProvidedScope();
}
