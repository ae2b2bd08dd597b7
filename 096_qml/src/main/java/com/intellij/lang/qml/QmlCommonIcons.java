/*
 * Holds the shared QML icon, loaded through IconLoader from an SVG resource relative to this
 * class.
 */
package com.intellij.lang.qml;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public final class QmlCommonIcons {
  public static final Icon Qml = IconLoader.getIcon("/icons/qml.svg", QmlCommonIcons.class);
}
