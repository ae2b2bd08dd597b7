/*
 * Checks which SDKs count as Docker or Docker Compose Ruby SDKs, judged by the connection type
 * whose credentials the SDK's remote data holds.
 */
package com.intellij.docker.remote.ruby;

import com.intellij.docker.remote.DockerComposeCredentialsHolder;
import com.intellij.docker.remote.DockerComposeCredentialsType;
import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.docker.remote.DockerCredentialsType;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RubyDockerUtilTest {
  /**
   * Only the name and the additional data are supplied, which is all the checks read.
   */
  private static Sdk sdk(SdkAdditionalData data) {
    return new Sdk() {
      @Override
      public @NotNull String getName() {
        return "ruby";
      }

      @Override
      public SdkAdditionalData getSdkAdditionalData() {
        return data;
      }
    };
  }

  @Test
  void onlyRemoteDataOfTheDockerKindsCounts() {
    // A null SDK counts as neither kind.
    assertFalse(RubyDockerUtil.isRubyDockerSDK(null));
    assertFalse(RubyDockerComposeUtil.isRubyDockerComposeSDK(null));
    // not remote data at all
    assertFalse(RubyDockerUtil.isRubyDockerSDK(sdk(new SdkAdditionalData() { })));
    assertFalse(RubyDockerComposeUtil.isRubyDockerComposeSDK(sdk(null)));
    // remote data whose connection is neither Docker nor Compose
    Sdk remote = sdk(RubyRemoteSdkAdditionalData.create("/usr/bin/ruby"));
    assertFalse(RubyDockerUtil.isRubyDockerSDK(remote));
    assertFalse(RubyDockerComposeUtil.isRubyDockerComposeSDK(remote));
    // the kind is the connection type whose credentials the data holds last
    RubyRemoteSdkAdditionalData data = RubyRemoteSdkAdditionalData.create("/usr/bin/ruby");
    // With Docker credentials set, the SDK counts as Docker and not as Compose.
    data.setCredentials(DockerCredentialsType.getInstance().getCredentialsKey(), new DockerCredentialsHolder());
    assertTrue(RubyDockerUtil.isRubyDockerSDK(sdk(data)));
    assertFalse(RubyDockerComposeUtil.isRubyDockerComposeSDK(sdk(data)));
    // Setting Compose credentials replaces the Docker ones, so the kind switches.
    data.setCredentials(DockerComposeCredentialsType.getInstance().getCredentialsKey(), new DockerComposeCredentialsHolder());
    assertFalse(RubyDockerUtil.isRubyDockerSDK(sdk(data)));
    assertTrue(RubyDockerComposeUtil.isRubyDockerComposeSDK(sdk(data)));
  }
}
