/*
 * Connects the Docker Compose credentials editor to Ruby by returning the registered instance of
 * the Ruby Compose contribution from the credentials-language extension point.
 */
package com.intellij.docker.remote.ruby.compose;

import com.intellij.docker.remote.DockerComposeCredentialsEditorLanguageContribution;
import com.intellij.remote.ext.CredentialsLanguageContribution;

import org.jetbrains.annotations.NotNull;

public class DockerComposeCredentialsEditorRubyContribution extends DockerComposeCredentialsEditorLanguageContribution<DockerComposeCredentialsRubyContribution> {
  @NotNull
  @Override
  public DockerComposeCredentialsRubyContribution getLanguageContribution() {
    return CredentialsLanguageContribution.EP_NAME.findExtension(DockerComposeCredentialsRubyContribution.class);
  }
}
