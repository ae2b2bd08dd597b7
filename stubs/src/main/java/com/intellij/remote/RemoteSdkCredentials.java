// Stand-in for the host: the credentials of a remote SDK.
package com.intellij.remote;

public interface RemoteSdkCredentials extends RemoteSdkProperties {
}
