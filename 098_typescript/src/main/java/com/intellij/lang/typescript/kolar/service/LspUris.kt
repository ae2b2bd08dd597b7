package com.intellij.lang.typescript.kolar.service

import java.net.URI
import java.net.URISyntaxException

/**
 * The local path that a `file:` URI sent by a language server names, with its escapes decoded
 * (e.g. "file:///a%20b/c.ts" becomes "/a b/c.ts", "file:///C:/x.ts" becomes "C:/x.ts"). Any other
 * string, or one that is no valid URI, is kept as it is.
 */
fun normalizeLspUriForIde(uri: String): String {
  if (!uri.startsWith("file:")) return uri
  val path = try {
    URI(uri).path
  }
  catch (e: URISyntaxException) {
    null
  } ?: return uri
  // A Windows drive comes as "/C:/..."
  return if (path.length > 2 && path[0] == '/' && path[2] == ':') path.substring(1) else path
}
