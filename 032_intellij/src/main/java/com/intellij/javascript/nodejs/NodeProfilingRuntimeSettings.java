package com.intellij.javascript.nodejs;

/**
 * What a remote interpreter manager sets up to profile a Node.js run on the remote machine.
 */
public class NodeProfilingRuntimeSettings {
}
