// Stand-in for the host: common icons (blank here).
package com.intellij.util;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public interface PlatformIcons {
  Icon FUNCTION_ICON = IconLoader.getIcon("/nodes/function.svg");
  Icon EXCLUDED_FROM_COMPILE_ICON = IconLoader.getIcon("/nodes/excludeFromCompile.svg");
  Icon ANNOTATION_TYPE_ICON = IconLoader.getIcon("/nodes/annotationtype.svg");
  Icon CLASS_ICON = IconLoader.getIcon("/nodes/class.svg");
  Icon INTERFACE_ICON = IconLoader.getIcon("/nodes/interface.svg");
}
