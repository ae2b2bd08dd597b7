/*
 * Chunk node; a composite element adding no members of its own.
 */
package com.intellij.plugins.drools.lang.psi;


public interface DroolsChunk extends DroolsPsiCompositeElement {}
