/*
 * Checks that the registered Ruby contribution for Docker Compose credentials belongs to the
 * Compose type, serves as its own Ruby language contribution, and is the one that the registered
 * Compose editor contribution for Ruby hands back.
 */
package com.intellij.docker.remote.ruby.compose;

import com.intellij.docker.remote.DockerComposeCredentialsEditorLanguageContribution;
import com.intellij.docker.remote.DockerComposeCredentialsType;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import org.jetbrains.plugins.ruby.remote.RubyCredentialsContribution;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class DockerComposeCredentialsRubyContributionTest {
  @Test
  void theEditorUsesTheRegisteredRubyContributionOfTheComposeType() {
    // The contribution is taken from the registered extensions, so identity checks compare against
    // the instance in use.
    DockerComposeCredentialsRubyContribution contribution =
      CredentialsLanguageContribution.EP_NAME.findExtensionOrFail(DockerComposeCredentialsRubyContribution.class);
    assertSame(DockerComposeCredentialsType.getInstance(), contribution.getType());
    assertSame(RubyCredentialsContribution.class, contribution.getLanguageContributionClass());
    // The contribution returns itself as its language contribution.
    assertSame(contribution, contribution.getLanguageContribution());
    // the Ruby contributions are the ones that implement RubyCredentialsContribution
    assertTrue(Arrays.stream(CredentialsLanguageContribution.EP_NAME.getExtensions()).anyMatch(RubyCredentialsContribution.class::isInstance));

    DockerComposeCredentialsEditorRubyContribution editor =
      DockerComposeCredentialsEditorLanguageContribution.EP_NAME.findExtensionOrFail(DockerComposeCredentialsEditorRubyContribution.class);
    // The editor must hand back the same registered instance rather than a new one.
    assertSame(contribution, editor.getLanguageContribution());
  }
}
