/*
 * Variable node type; it adds nothing to its variable base type.
 */
package com.intellij.ws.http.request.psi;


public interface HttpVariable extends HttpVariableBase {}
