/*
 * Turns stored RemoteCredentials into the SSH library's session key and session config. A key
 * identity is built only for key-pair authentication with a private key file set. For OpenSSH
 * authentication, a missing user name or port is looked up in the OpenSSH client config for the
 * host. For every other auth type, a missing user name or port throws IllegalStateException. The
 * project-based overload builds the interactive UserInfo and then delegates to the UserInfo-based
 * one.
 */
@file:JvmName("SshConnectionServiceUtil")

package com.jetbrains.plugins.remotesdk.transport

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.remote.AuthType
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.SessionConfig
import com.intellij.ssh.SshConnectionService
import com.intellij.ssh.SshConnectionUtil
import com.intellij.ssh.SshSessionKey
import com.intellij.ssh.config.OpenSSHClientConfig
import com.intellij.ssh.config.OpenSSHClientConfig.HostConfig
import com.intellij.ssh.config.OpenSSHConfigService
import com.intellij.ssh.interaction.ConnectionOwnerFactory
import com.intellij.ssh.interaction.RemoteProcessUserInfo
import com.intellij.ssh.legacy.SftpIdentityInfo
import com.intellij.util.text.nullize
import com.jcraft.jsch.UserInfo

import java.io.File
import java.util.concurrent.TimeUnit

import org.apache.commons.vfs2.provider.sftp.SftpClientFactory

fun getIdentities(data: RemoteCredentials): Array<SftpIdentityInfo>? {
  if (data.authType == AuthType.KEY_PAIR) {
    val privateKeyFile = data.privateKeyFile
    if (privateKeyFile != null) {
      // nullize turns an empty passphrase into null, so "" means an unencrypted key, while "abc"
      // becomes the bytes of "abc".
      return arrayOf(SftpIdentityInfo(File(privateKeyFile), null, data.passphrase.nullize()?.toByteArray()))
    }
  }

  // Returned for password or OpenSSH authentication, and for key-pair authentication with no key
  // file.
  return null
}

fun remoteCredentialsToSessionKey(data: RemoteCredentials): SshSessionKey {
  return SshSessionKey(data.userName,
                       data.host,
                       data.port,
                       data.password,
                       getIdentities(data),
                       SshConnectionService.instance.getIdentityRepositoryFactory(data))
}

/**
 * Kotlin callers that skip timeout must pass project by name, because project has no default.
 */
@JvmOverloads
fun remoteCredentialsToSessionConfig(
    data: RemoteCredentials,
    timeout: Long = 0,
    timeUnit: TimeUnit = TimeUnit.SECONDS,
    project: Project?,
    progressIndicator: ProgressIndicator? = null
): SessionConfig {
  // The UserInfo prompts through dialogs owned by the project and reports to the given indicator,
  // if there is one.
  val connectionOwner = ConnectionOwnerFactory.createConnectionOwnerWithDialogMessages(project)
  val userInfo = RemoteProcessUserInfo(connectionOwner, data, progressIndicator)

  return remoteCredentialsToSessionConfig(data, timeout, timeUnit, userInfo)
}

fun remoteCredentialsToSessionConfig(data: RemoteCredentials,
                                     timeout: Long,
                                     timeUnit: TimeUnit,
                                     userInfo: UserInfo?): SessionConfig {
  val timeoutInMillis = SshConnectionUtil.toTimeoutInMillis(timeout, timeUnit)
  // known_hosts in the SSH directory is used only if it is a readable regular file; otherwise null
  // is passed.
  val knownHostsFile = File(SftpClientFactory.findSshDir(), "known_hosts").takeIf { it.isFile && it.canRead() }

  // Unlike getIdentities, the passphrase is passed without nullize.
  val identities = when (data.authType == AuthType.KEY_PAIR && data.privateKeyFile != null) {
    true -> {
      val file = File(data.privateKeyFile)
      val passphrase = data.passphrase
      // An empty passphrase becomes an empty byte array here, not null.
      val passphraseBytes = passphrase?.toByteArray()

      arrayOf(SftpIdentityInfo(file, null, passphraseBytes))
    }
    else -> null
  }

  // The OpenSSH config is loaded only for OpenSSH authentication, so only that auth type can fill
  // in a missing user name or port.
  val openSSHConfig = if (data.authType == AuthType.OPEN_SSH) OpenSSHConfigService.instance.config else null
  return SessionConfig(data.computeUserName(openSSHConfig),
                       data.host,
                       data.computePort(openSSHConfig),
                       null,
                       SshConnectionUtil.createConfig(),
                       timeoutInMillis,
                       userInfo,
                       null, null, null, null, false, knownHostsFile, identities,
                       SshConnectionService.instance.getIdentityRepositoryFactory(data),
                       openSSHConfig)
}

private fun RemoteCredentials.computeUserName(openSSHConfig: OpenSSHClientConfig?): String {
  // The stored user name wins; if it is null and no OpenSSH config was given, such as with
  // password authentication, the first exception is thrown.
  return userName
         ?: (openSSHConfig ?: throw IllegalStateException("User is not specified in connection settings")).getConfig(host).user
         ?: throw IllegalStateException("User is neither specified in connection settings nor in OpenSSH client config")
}

private fun RemoteCredentials.computePort(openSSHConfig: OpenSSHClientConfig?): Int {
  val port = port
  // A stored port such as 22 is returned directly; UNSPECIFIED_PORT falls through to the host's
  // entry in the OpenSSH config, where -1 means no port was set there either.
  if (port != HostConfig.UNSPECIFIED_PORT) return port
  return (openSSHConfig ?: throw IllegalStateException("Port is not specified in connection settings")).getConfig(host).port.takeIf { it != -1 }
         ?: throw IllegalStateException("Port is neither specified in connection settings nor in OpenSSH client config")
}
