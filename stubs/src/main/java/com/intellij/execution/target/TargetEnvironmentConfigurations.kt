// Stand-in for the host: the Kotlin shorthand for the type of a target configuration.
package com.intellij.execution.target

/** The type this configuration was made by, if it is known. */
val TargetEnvironmentConfiguration.targetType: TargetEnvironmentType<*>?
  get() = type
