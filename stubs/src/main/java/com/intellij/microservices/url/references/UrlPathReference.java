// Stand-in for the host: a reference from a string to a URL path segment.
package com.intellij.microservices.url.references;

import com.intellij.psi.PsiReference;

public abstract class UrlPathReference implements PsiReference {
}
