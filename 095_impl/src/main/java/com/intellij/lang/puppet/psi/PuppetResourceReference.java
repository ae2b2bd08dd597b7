/*
 * Resource reference node, reachable from resources, resource names, relationship sides and
 * selector values.
 */
package com.intellij.lang.puppet.psi;


public interface PuppetResourceReference extends PuppetPsiCompositeElement {}
