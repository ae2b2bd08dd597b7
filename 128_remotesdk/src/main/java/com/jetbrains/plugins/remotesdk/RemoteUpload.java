package com.jetbrains.plugins.remotesdk;

/**
 * The log category of the remote SDK helpers' upload.
 */
final class RemoteUpload {
  private RemoteUpload() {
  }
}
