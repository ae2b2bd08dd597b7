/*
 * Declares Ruby support for Docker Compose credentials. It reports the Compose credentials type,
 * names RubyCredentialsContribution as the contribution interface, and serves itself as that
 * contribution, which works because the class implements that interface.
 */
package com.intellij.docker.remote.ruby.compose;

import com.intellij.docker.remote.DockerComposeCredentialsType;
import com.intellij.docker.remote.DockerEditableCredentialsContribution;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import com.intellij.remote.ext.CredentialsTypeEx;

import org.jetbrains.plugins.ruby.remote.RubyCredentialsContribution;

public class DockerComposeCredentialsRubyContribution extends CredentialsLanguageContribution
  implements RubyCredentialsContribution, DockerEditableCredentialsContribution {
  @Override
  public CredentialsTypeEx getType() {
    return DockerComposeCredentialsType.getInstance();
  }

  @Override
  public Class getLanguageContributionClass() {
    return RubyCredentialsContribution.class;
  }

  @Override
  public Object getLanguageContribution() {
    return this;
  }
}
