// Stand-in for the host: the context (schemes, authorities, base paths) a URL path declaration lives in; empty here.
package com.intellij.microservices.url.references;

public final class UrlPathContext {
}
