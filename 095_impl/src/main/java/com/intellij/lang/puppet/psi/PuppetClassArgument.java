/*
 * Class argument node, collected in PuppetResource.getClassArgumentList; it has no accessors.
 */
package com.intellij.lang.puppet.psi;


public interface PuppetClassArgument extends PuppetPsiCompositeElement {}
