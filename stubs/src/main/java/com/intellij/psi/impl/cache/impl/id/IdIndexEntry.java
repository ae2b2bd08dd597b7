// Stand-in for the host: a key of the word index.
package com.intellij.psi.impl.cache.impl.id;

public final class IdIndexEntry {
}
