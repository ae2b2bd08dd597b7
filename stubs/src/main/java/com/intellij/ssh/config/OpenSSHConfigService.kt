// Stand-in for the host: hands out the user's OpenSSH client configuration (~/.ssh/config, read each time).
package com.intellij.ssh.config

import java.io.File

open class OpenSSHConfigService {
  open val config: OpenSSHClientConfig
    get() {
      val file = File(System.getProperty("user.home"), ".ssh/config")
      return OpenSSHClientConfig(if (file.isFile) file.readText() else "")
    }

  companion object {
    @JvmStatic
    val instance: OpenSSHConfigService = OpenSSHConfigService()
  }
}
