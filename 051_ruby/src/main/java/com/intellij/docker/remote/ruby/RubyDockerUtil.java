/*
 * Static helpers for Ruby remote SDKs. The checks accept an SDK only when its additional data is
 * Ruby remote data whose connection type class is exactly DockerCredentialsType. A separate step
 * clears a Rails server PID file before a server run.
 */
package com.intellij.docker.remote.ruby;

import com.intellij.docker.remote.DockerCredentialsType;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.util.io.FileUtil;

import java.io.File;

import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;

public class RubyDockerUtil {

  public static final String SERVER_PID_PATH = "/opt/project/tmp/pids/server.pid";

  public static boolean isRubyDockerSDK(Sdk sdk) {
    if (sdk != null) {
      SdkAdditionalData sdkAdditionalData = sdk.getSdkAdditionalData();
      return isRubyDockerSdkAdditionalData(sdkAdditionalData);
    }
    return false;
  }

  public static boolean isRubyDockerSdkAdditionalData(SdkAdditionalData sdkAdditionalData) {
    return matchesSdkAdditionalDataCredentialType(sdkAdditionalData, DockerCredentialsType.class);
  }

  public static boolean matchesSdkAdditionalDataCredentialType(SdkAdditionalData sdkAdditionalData, Class credentialsTypeClass) {
    if (sdkAdditionalData instanceof RubyRemoteSdkAdditionalData) {
      // Uses class equality, not instanceof, so a subclass of the given credentials type does not
      // match.
      return ((RubyRemoteSdkAdditionalData)sdkAdditionalData).getRemoteConnectionType().getClass().equals(credentialsTypeClass);
    }
    else {
      return false;
    }
  }

  public static void prepareRailsProjectToStart() {
    // Deletion is asynchronous, so the file may still exist when this returns.
    FileUtil.asyncDelete(new File(SERVER_PID_PATH));
  }
}
