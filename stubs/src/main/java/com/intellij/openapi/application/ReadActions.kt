// Stand-in for the host: Kotlin helpers of the application.
package com.intellij.openapi.application

import com.intellij.openapi.util.Computable

fun <T> runReadAction(runnable: () -> T): T = ApplicationManager.getApplication().runReadAction(Computable(runnable))

fun <T> runReadActionBlocking(action: () -> T): T = runReadAction(action)
