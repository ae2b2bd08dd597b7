// Stand-in for the host: the RBS plug-in's icons (blank here).
package com.intellij.lang.ruby.rbs;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/**
 * Loads each RBS icon once, when the class is initialized, through IconLoader from an SVG path
 * resolved against this class's resources. The private constructor means the class is never
 * instantiated.
 */
public final class RbsIcons {
  public static final Icon RBS_RUBY_CONTAINER_ICON = IconLoader.getIcon("/icons/rbs/rbsRubyContainer.svg", RbsIcons.class);
  public static final Icon RBS_LIBRARY_ICON = IconLoader.getIcon("/icons/rbs/rbsLibrary.svg", RbsIcons.class);

  public static final Icon RBS_CLASS_ICON = IconLoader.getIcon("/icons/rbs/class.svg", RbsIcons.class);
  public static final Icon RBS_CLASS_VARIABLE_ICON = IconLoader.getIcon("/icons/rbs/classVariable.svg", RbsIcons.class);
  public static final Icon RBS_CONSTANT_ICON = IconLoader.getIcon("/icons/rbs/constant.svg", RbsIcons.class);
  public static final Icon RBS_GLOBAL_VARIABLE_ICON = IconLoader.getIcon("/icons/rbs/globalVariable.svg", RbsIcons.class);
  public static final Icon RBS_INSTANCE_VARIABLE_ICON = IconLoader.getIcon("/icons/rbs/instanceVariable.svg", RbsIcons.class);
  public static final Icon RBS_INTERFACE_ICON = IconLoader.getIcon("/icons/rbs/interface.svg", RbsIcons.class);
  public static final Icon RBS_MODULE_ICON = IconLoader.getIcon("/icons/rbs/module.svg", RbsIcons.class);
  public static final Icon RBS_PARAMETER_ICON = IconLoader.getIcon("/icons/rbs/parameter.svg", RbsIcons.class);
  public static final Icon RBS_PRIVATE_ATTRIBUTE_ACCESSOR_ICON = IconLoader.getIcon("/icons/rbs/privateAttributeAccessor.svg", RbsIcons.class);
  public static final Icon RBS_PRIVATE_ATTRIBUTE_READER_ICON = IconLoader.getIcon("/icons/rbs/privateAttributeReader.svg", RbsIcons.class);
  public static final Icon RBS_PRIVATE_ATTRIBUTE_WRITER_ICON = IconLoader.getIcon("/icons/rbs/privateAttributeWriter.svg", RbsIcons.class);
  public static final Icon RBS_PRIVATE_METHOD_ICON = IconLoader.getIcon("/icons/rbs/privateMethod.svg", RbsIcons.class);
  public static final Icon RBS_PUBLIC_ATTRIBUTE_ACCESSOR_ICON = IconLoader.getIcon("/icons/rbs/publicAttributeAccessor.svg", RbsIcons.class);
  public static final Icon RBS_PUBLIC_ATTRIBUTE_READER_ICON = IconLoader.getIcon("/icons/rbs/publicAttributeReader.svg", RbsIcons.class);
  public static final Icon RBS_PUBLIC_ATTRIBUTE_WRITER_ICON = IconLoader.getIcon("/icons/rbs/publicAttributeWriter.svg", RbsIcons.class);
  public static final Icon RBS_PUBLIC_METHOD_ICON = IconLoader.getIcon("/icons/rbs/publicMethod.svg", RbsIcons.class);
  public static final Icon RBS_TYPE_ALIAS_ICON = IconLoader.getIcon("/icons/rbs/typeAlias.svg", RbsIcons.class);
  public static final Icon RBS_TYPE_VARIABLE_ICON = IconLoader.getIcon("/icons/rbs/typeVariable.svg", RbsIcons.class);

  private RbsIcons() {
  }
}
