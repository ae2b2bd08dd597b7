/*
 * Checks that an SSH host is reachable by opening an SFTP channel and disconnecting it at once on
 * a pooled thread, while the calling thread waits in 100 ms steps and checks for cancellation
 * between steps. checkConnection reuses the current progress indicator if the thread has one;
 * otherwise it runs a modal task on the event dispatch thread and then asks that task for its
 * result. A failed connection comes back to the caller as a RemoteSdkException, and an interrupted
 * or cancelled wait becomes a ProcessCanceledException.
 */
@file:JvmName("RemoteSdkSessionUtil")

package com.jetbrains.plugins.remotesdk

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteSdkException
import com.intellij.ssh.ConnectionBuilder

import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

@Suppress("UsePropertyAccessSyntax")
fun ConnectionBuilder.checkConnection(project: Project? = null) {
  val progressIndicator = ProgressManager.getInstance().progressIndicator
  if (progressIndicator != null) {
    doCheckConnection(progressIndicator, this)
  }
  else {
    val task = CheckConnectionModalTask(project, this)
    // invokeAndWait blocks until the modal task has finished, so checkConnectionResult is only
    // called after the check has completed.
    ApplicationManager.getApplication().invokeAndWait({ ProgressManager.getInstance().run(task) })
    task.checkConnectionResult()
  }
}

fun ConnectionBuilder.checkConnectionInBackground() {
  // The indicator may be null here, in which case no progress text is shown and the wait cannot be
  // cancelled through it.
  doCheckConnection(ProgressManager.getInstance().progressIndicator, this)
}

private fun doCheckConnection(pi: ProgressIndicator?, connectionBuilder: ConnectionBuilder) {
  val host = connectionBuilder.host

  // The pooled task reports a failed connection by returning the exception instead of throwing it
  val connectionFuture = ApplicationManager.getApplication().executeOnPooledThread(Callable l@ {
    pi?.text = "Connecting to $host..."

    try {
      // The channel is only opened to prove the host is reachable and is then closed at once.
      connectionBuilder.openSftpChannel(60).disconnect()
    }
    catch (t: Exception) {
      return@l RemoteSdkException("Error connecting to remote host $host", t)
    }

    return@l null
  })

  @Suppress("ControlFlowWithEmptyBody")
  while (!connectionFuture.waitForConnection(100))
    pi?.checkCanceled()
}

// Returns false if the connection attempt has not finished within the given timeout
private fun Future<RemoteSdkException?>.waitForConnection(timeout: Long, unit: TimeUnit = TimeUnit.MILLISECONDS): Boolean {
  try {
    val exception = this.get(timeout, unit)
    // Rethrows the exception returned by the pooled task on the waiting thread, so the caller sees
    // the connection error as a RemoteSdkException.
    if (exception != null) throw exception
  }
  catch (e: TimeoutException) {
    return false
  }
  catch (e: InterruptedException) {
    // Interrupting the waiting thread is reported as a user cancellation, like a cancelled future
    // below.
    throw ProcessCanceledException(e)
  }
  catch (e: CancellationException) {
    throw ProcessCanceledException(e)
  }

  return true
}
