package com.intellij.javascript.nodejs.interpreter.remote;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;

/** A Node.js interpreter on another machine (SSH, Docker, ...), reached through the host's remote SDK support. */
public abstract class NodeJsRemoteInterpreter extends NodeJsInterpreter {
}
