// Stand-in for the host: common icons (blank here).
package com.intellij.util;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public interface PlatformIcons {
  Icon FUNCTION_ICON = IconLoader.getIcon("/nodes/function.svg");
  Icon PARAMETER_ICON = IconLoader.getIcon("/nodes/parameter.svg");
  Icon EXCLUDED_FROM_COMPILE_ICON = IconLoader.getIcon("/nodes/excludeFromCompile.svg");
  Icon ANNOTATION_TYPE_ICON = IconLoader.getIcon("/nodes/annotationtype.svg");
  Icon CLASS_ICON = IconLoader.getIcon("/nodes/class.svg");
  Icon INTERFACE_ICON = IconLoader.getIcon("/nodes/interface.svg");
  Icon PACKAGE_ICON = IconLoader.getIcon("/nodes/package.svg");
  Icon PROPERTY_ICON = IconLoader.getIcon("/nodes/property.svg");
  Icon METHOD_ICON = IconLoader.getIcon("/nodes/method.svg");
  Icon XML_TAG_ICON = IconLoader.getIcon("/nodes/tag.svg");
  Icon VARIABLE_ICON = IconLoader.getIcon("/nodes/variable.svg");
  Icon FIELD_ICON = IconLoader.getIcon("/nodes/field.svg");
  Icon PUBLIC_ICON = IconLoader.getIcon("/nodes/c_public.svg");
  Icon PRIVATE_ICON = IconLoader.getIcon("/nodes/c_private.svg");
  Icon PROTECTED_ICON = IconLoader.getIcon("/nodes/c_protected.svg");
  Icon PACKAGE_LOCAL_ICON = IconLoader.getIcon("/nodes/c_plocal.svg");
  Icon DIRECTORY_CLOSED_ICON = IconLoader.getIcon("/nodes/folder.svg");
}
