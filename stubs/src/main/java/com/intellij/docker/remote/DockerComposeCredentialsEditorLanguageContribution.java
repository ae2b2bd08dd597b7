// Stand-in for the host: a language's part of the Docker Compose interpreter editor (extension point docker.composeCredentialsEditorContribution).
package com.intellij.docker.remote;

import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;

public abstract class DockerComposeCredentialsEditorLanguageContribution<T> {
  public static final ExtensionPointName<DockerComposeCredentialsEditorLanguageContribution<?>> EP_NAME =
    ExtensionPointName.create("com.intellij.docker.composeCredentialsEditorContribution");

  public abstract @NotNull T getLanguageContribution();
}
