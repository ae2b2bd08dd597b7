package com.intellij.ws.http.request.psi;

import com.intellij.psi.tree.TokenSet;

import static com.intellij.ws.http.request.psi.HttpRequestElementTypes.*;

/**
 * Groups of the token types of HttpRequestElementTypes.
 */
public interface HttpRequestTokenTypeSets {
  /** The request methods. */
  TokenSet METHODS = TokenSet.create(GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS, TRACE, CONNECT);
}
