package com.intellij.javascript.nodejs;

import com.intellij.remote.RemoteSdkCredentialsHolder;

import org.jetbrains.annotations.NotNull;

/**
 * The credentials of a remote Node.js interpreter, as a remote interpreter manager hands them out.
 */
public class NodeJSRemoteSdkCredentials extends RemoteSdkCredentialsHolder {
  public NodeJSRemoteSdkCredentials(@NotNull String helpersDefaultDirName) {
    super(helpersDefaultDirName);
  }
}
