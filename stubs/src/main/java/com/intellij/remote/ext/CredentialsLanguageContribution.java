// Stand-in for the host: ties a language's remote interpreters to a connection type (extension point remote.credentialsLanguageContribution).
package com.intellij.remote.ext;

import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;

public abstract class CredentialsLanguageContribution<T> {
  public static final ExtensionPointName<CredentialsLanguageContribution> EP_NAME =
    ExtensionPointName.create("com.intellij.remote.credentialsLanguageContribution");

  /** Shown when no contribution of a language is registered. */
  public static final CredentialsLanguageContribution<Object> NOT_IMPLEMENTED = new CredentialsLanguageContribution<>() {
    @Override
    public CredentialsTypeEx getType() {
      return null;
    }

    @Override
    public Class<Object> getLanguageContributionClass() {
      return Object.class;
    }

    @Override
    public Object getLanguageContribution() {
      return null;
    }
  };

  public abstract CredentialsTypeEx getType();

  public abstract @NotNull Class<T> getLanguageContributionClass();

  public abstract T getLanguageContribution();
}
