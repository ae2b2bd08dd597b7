/*
 * Converts SFTP identity settings between the IDE's legacy SSH types and the Commons VFS SFTP
 * types, so factories pass through an adapter and identity infos are copied field by field.
 */
@file:JvmName("SftpUtil")

package com.jetbrains.plugins.webDeployment.connections

import com.intellij.ssh.legacy.SftpIdentityInfo
import com.intellij.ssh.legacy.SftpIdentityRepositoryFactory
import com.jcraft.jsch.IdentityRepository
import com.jcraft.jsch.JSch
import org.apache.commons.vfs2.provider.sftp.IdentityInfo
import org.apache.commons.vfs2.provider.sftp.IdentityRepositoryFactory

fun wrap(factory: SftpIdentityRepositoryFactory?): IdentityRepositoryFactory? {
  return factory?.let { IdentityRepositoryFactoryAdapter(it) }
}

/**
 * An adapter made by wrap hands back its original factory, so wrap then unwrap returns the same
 * instance, while any other factory gets an anonymous delegate.
 */
fun unwrap(factory: IdentityRepositoryFactory?): SftpIdentityRepositoryFactory? {
  return when (factory) {
    null -> null
    is IdentityRepositoryFactoryAdapter -> factory.original
    else -> object : SftpIdentityRepositoryFactory() {
      override fun create(jsch: JSch?): IdentityRepository? {
        return factory.create(jsch)
      }
    }
  }
}

fun unwrap(info: IdentityInfo): SftpIdentityInfo {
  return SftpIdentityInfo(info.privateKey, info.publicKey, info.passPhrase)
}

/**
 * A null array stays null, and element order is kept.
 */
fun unwrap(infos: Array<IdentityInfo>?): Array<SftpIdentityInfo>? {
  return infos?.map { unwrap(it) }?.toTypedArray()
}
