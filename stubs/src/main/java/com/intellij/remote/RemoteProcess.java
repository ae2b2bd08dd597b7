// Stand-in for the host: a process running on a remote machine.
package com.intellij.remote;

public abstract class RemoteProcess extends Process {
}
