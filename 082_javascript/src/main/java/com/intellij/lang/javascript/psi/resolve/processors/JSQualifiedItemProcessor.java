package com.intellij.lang.javascript.psi.resolve.processors;

import com.intellij.lang.javascript.psi.resolve.JSSinkResolveProcessor;

/**
 * A sink resolve processor that resolves the members of a qualifier.
 */
public interface JSQualifiedItemProcessor extends JSSinkResolveProcessor {
}
