/*
 * Base of pluggable update policies registered under an extension point. Each policy has an id, a
 * description, availability checks that default to true, and an abstract runUpdate. The static
 * helpers read the registered extensions: findPolicy looks a policy up by id, and
 * getAvailablePolicies lists the policies, optionally filtered for frame deactivation.
 */
package com.intellij.spring.boot.run.update;

import com.intellij.execution.Executor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.spring.boot.run.SpringBootApplicationRunConfigurationBase;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A way to update a running Spring Boot application (for example on frame deactivation), known by its id.
 */
public abstract class SpringBootApplicationUpdatePolicy {
  public static final ExtensionPointName<SpringBootApplicationUpdatePolicy> EP_NAME =
    ExtensionPointName.create("com.intellij.spring.boot.run.updatePolicy");

  private final String myId;
  private final String myDescription;

  protected SpringBootApplicationUpdatePolicy(@NotNull String id, @NotNull String description) {
    myId = id;
    myDescription = description;
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @NotNull
  public String getDescription() {
    return myDescription;
  }

  /**
   * Defaults to true, so a subclass overrides only the checks it restricts.
   */
  public boolean isAvailableForConfiguration(@NotNull SpringBootApplicationRunConfigurationBase configuration) {
    return true;
  }

  public boolean isAvailableForExecutor(@NotNull Executor executor) {
    return true;
  }

  public boolean isAvailableOnFrameDeactivation() {
    return true;
  }

  public abstract void runUpdate(@NotNull Project project, @NotNull Set<Module> modules, boolean onFrameDeactivation);

  /** The registered policy with the given id; null for a null or unknown id. */
  @Nullable
  public static SpringBootApplicationUpdatePolicy findPolicy(@Nullable String id) {
    if (id == null) return null;
    // Linear scan in registration order; when ids are duplicated, the first registered policy
    // wins.
    for (SpringBootApplicationUpdatePolicy policy : EP_NAME.getExtensionList()) {
      if (policy.getId().equals(id)) return policy;
    }
    return null;
  }

  /** The registered policies; for frame deactivation only those available then. */
  @NotNull
  public static List<SpringBootApplicationUpdatePolicy> getAvailablePolicies(boolean onFrameDeactivation) {
    // With false, every registered policy is returned. With true, only policies whose
    // isAvailableOnFrameDeactivation holds are kept, so a policy returning false there drops out
    // of the frame-deactivation list only.
    return EP_NAME.getExtensionList().stream()
      .filter(policy -> !onFrameDeactivation || policy.isAvailableOnFrameDeactivation())
      .collect(Collectors.toList());
  }
}
