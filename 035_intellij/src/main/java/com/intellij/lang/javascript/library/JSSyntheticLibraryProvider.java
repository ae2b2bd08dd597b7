package com.intellij.lang.javascript.library;

/**
 * Marks an additional library roots provider whose libraries hold JavaScript or TypeScript
 * definitions, so their source roots count as JavaScript library roots.
 */
public interface JSSyntheticLibraryProvider {
}
