// Stand-in for the host: helpers on workspace-model file URLs (the callers need none of its members).
package com.intellij.platform.backend.workspace;

public final class VirtualFileUrls {
  private VirtualFileUrls() {
  }
}
