// Stand-in for the host: Kotlin access to the services of the application or a project.
package com.intellij.openapi.components

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
