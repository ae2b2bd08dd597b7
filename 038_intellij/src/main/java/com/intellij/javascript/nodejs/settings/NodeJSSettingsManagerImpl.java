/*
 * Deprecated class that implements NodeJSSettingsManager and declares no members of its own.
 */
package com.intellij.javascript.nodejs.settings;

import com.intellij.javascript.nodejs.NodeJSSettingsManager;

@Deprecated
public class NodeJSSettingsManagerImpl implements NodeJSSettingsManager {

}
