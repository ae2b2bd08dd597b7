// Stand-in for the host: the Kotlin form of ProjectUtil.guessProjectDir.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile

/** The project's base directory, when it has one. */
fun Project.guessProjectDir(): VirtualFile? = ProjectUtil.guessProjectDir(this)
