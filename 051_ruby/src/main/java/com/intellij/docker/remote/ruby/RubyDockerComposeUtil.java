/*
 * Tells whether an SDK, or its additional data alone, is a remote Ruby SDK whose connection type
 * is Docker Compose. The SDK check fetches the additional data and defers to the data check, and
 * both return false for null or for any other kind of data.
 */
package com.intellij.docker.remote.ruby;

import com.intellij.docker.remote.DockerComposeCredentialsType;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkAdditionalData;

import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;

public class RubyDockerComposeUtil {

  public static boolean isRubyDockerComposeSDK(Sdk sdk) {
    if (sdk != null) {
      SdkAdditionalData sdkAdditionalData = sdk.getSdkAdditionalData();
      return isRubyDockerComposeSdkAdditionalData(sdkAdditionalData);
    }
    return false;
  }

  public static boolean isRubyDockerComposeSdkAdditionalData(SdkAdditionalData sdkAdditionalData) {
    if (sdkAdditionalData instanceof RubyRemoteSdkAdditionalData) {
      return ((RubyRemoteSdkAdditionalData)sdkAdditionalData).getRemoteConnectionType() instanceof DockerComposeCredentialsType;
    }

    return false;
  }
}
