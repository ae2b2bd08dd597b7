// Stand-in for the host: the SSH connection service.
package com.intellij.ssh

import com.intellij.remote.RemoteCredentials

open class SshConnectionService {
  /** No SSH agent or identity repository here. */
  open fun getIdentityRepositoryFactory(credentials: RemoteCredentials): Any? = null

  companion object {
    @JvmStatic
    val instance: SshConnectionService = SshConnectionService()
  }
}
