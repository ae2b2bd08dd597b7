/*
 * Wraps a Progressive in a platform Task and writes the running IDE's build string into a stream.
 * createTask picks a modal or backgroundable task from isModal, and both kinds pass their
 * indicator straight to the same progressive. The caller still has to run or queue the returned
 * task.
 */
package com.jetbrains.plugins.remotesdk

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Progressive
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.CharsetToolkit

import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter

import org.apache.commons.vfs2.FileSystemException
import org.jetbrains.annotations.NonNls

private val LOG = Logger.getInstance(RemoteUpload::class.java)
@NonNls private const val VERSION_FILE = "build.txt"

internal fun createTask(project: Project?, title: String, canBeCancelled: Boolean, isModal: Boolean, progressive: Progressive): Task {
  return if (isModal) {
    object: Task.Modal(project, title, canBeCancelled) {
      override fun run(indicator: ProgressIndicator) {
        progressive.run(indicator)
      }
    }
  } else {
    object: Task.Backgroundable(project, title, canBeCancelled) {
      override fun run(indicator: ProgressIndicator) {
        progressive.run(indicator)
      }
    }
  }
}

/**
 * Read again from ApplicationInfo on every access instead of being cached.
 */
private val localVersion: String
  get() = ApplicationInfo.getInstance().build.asString()

@Throws(FileSystemException::class)
private fun writeHelpersVersionContent(outputStream: OutputStream) {
  // use closes the writer, which also closes the given stream; the build string is written as
  // UTF-8 with no trailing newline.
  PrintWriter(OutputStreamWriter(outputStream, CharsetToolkit.UTF8_CHARSET)).use { it.print(localVersion) }
}
