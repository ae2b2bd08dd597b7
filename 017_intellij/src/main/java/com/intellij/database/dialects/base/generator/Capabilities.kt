package com.intellij.database.dialects.base.generator

import com.intellij.database.script.generator.ScriptingCapabilities.VersionedCapability

/** Not available in any server version. */
val UNSUPPORTED: VersionedCapability<Boolean> = VersionedCapability { false }

/** Available in every server version. */
val SUPPORTED: VersionedCapability<Boolean> = VersionedCapability { true }
