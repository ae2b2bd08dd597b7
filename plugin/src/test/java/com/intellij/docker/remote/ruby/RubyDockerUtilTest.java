package com.intellij.docker.remote.ruby;

import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

class RubyDockerUtilTest {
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
    assertFalse(RubyDockerUtil.isRubyDockerSDK(null));
    assertFalse(RubyDockerComposeUtil.isRubyDockerComposeSDK(null));
    // not remote data at all
    assertFalse(RubyDockerUtil.isRubyDockerSDK(sdk(new SdkAdditionalData() { })));
    assertFalse(RubyDockerComposeUtil.isRubyDockerComposeSDK(sdk(null)));
    // remote data whose connection is neither Docker nor Compose
    Sdk remote = sdk(RubyRemoteSdkAdditionalData.create("/usr/bin/ruby"));
    assertFalse(RubyDockerUtil.isRubyDockerSDK(remote));
    assertFalse(RubyDockerComposeUtil.isRubyDockerComposeSDK(remote));
  }
}
