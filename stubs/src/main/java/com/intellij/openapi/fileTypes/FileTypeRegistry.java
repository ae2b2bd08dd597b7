// Stand-in for the host: the registry of file types.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class FileTypeRegistry {
  private static final FileTypeRegistry ourInstance = new FileTypeRegistry();

  public static @NotNull FileTypeRegistry getInstance() {
    return ourInstance;
  }

  /** The file types that the descriptor registers. */
  public FileType @NotNull [] getRegisteredFileTypes() {
    com.intellij.ide.plugins.PluginDescriptorRegistry registry = com.intellij.ide.plugins.PluginDescriptorRegistry.getInstance();
    java.util.List<FileType> types = new java.util.ArrayList<>();
    for (com.intellij.ide.plugins.PluginDescriptorRegistry.Registration registration : registry.getExtensions("com.intellij.fileType")) {
      if (registry.getInstance(registration) instanceof FileType type) types.add(type);
    }
    for (java.util.Map.Entry<FileType, FileNameMatcher> association : factoryAssociations()) {
      if (!types.contains(association.getKey())) types.add(association.getKey());
    }
    return types.toArray(new FileType[0]);
  }

  /**
   * The types that the registered file type factories hand on, each with a matcher of its names (a type handed on
   * without one, with its default extension). A factory that cannot be created, such as one whose licence is not
   * verified, hands on nothing.
   */
  private static java.util.List<java.util.Map.Entry<FileType, FileNameMatcher>> factoryAssociations() {
    com.intellij.ide.plugins.PluginDescriptorRegistry registry = com.intellij.ide.plugins.PluginDescriptorRegistry.getInstance();
    java.util.List<java.util.Map.Entry<FileType, FileNameMatcher>> associations = new java.util.ArrayList<>();
    for (com.intellij.ide.plugins.PluginDescriptorRegistry.Registration registration : registry.getExtensions("com.intellij.fileTypeFactory")) {
      Object factory;
      try {
        factory = registry.getInstance(registration);
      }
      catch (IllegalStateException e) {
        continue;
      }
      ((FileTypeFactory)factory).createFileTypes((type, matchers) -> {
        if (matchers.length == 0) associations.add(java.util.Map.entry(type, new ExtensionFileNameMatcher(type.getDefaultExtension())));
        for (FileNameMatcher matcher : matchers) associations.add(java.util.Map.entry(type, matcher));
      });
    }
    return associations;
  }

  /**
   * The type of a file name: a registered type whose descriptor {@code fileNames} hold the name, else one that a file
   * type factory hands on with that exact name, else one whose descriptor {@code extensions} or whose factory's
   * extension the name ends with, else the host's own JSON, XML, HTML, YAML, Gherkin, Slim, properties, JSP, SCSS,
   * Sass, HAML or plain text
   * type by its extension, else the unknown type.
   */
  public @NotNull FileType getFileTypeByFileName(@NotNull String fileName) {
    com.intellij.ide.plugins.PluginDescriptorRegistry registry = com.intellij.ide.plugins.PluginDescriptorRegistry.getInstance();
    FileType byExtension = null;
    for (com.intellij.ide.plugins.PluginDescriptorRegistry.Registration registration : registry.getExtensions("com.intellij.fileType")) {
      if (!(registry.getInstance(registration) instanceof FileType type)) continue;
      String names = registration.attributes.get("fileNames"), extensions = registration.attributes.get("extensions");
      if (names != null && java.util.Arrays.asList(names.split(";")).contains(fileName)) return type;
      if (extensions == null) continue;
      for (String extension : extensions.split(";")) {
        if (byExtension == null && !extension.isEmpty() && fileName.endsWith("." + extension)) byExtension = type;
      }
    }
    for (java.util.Map.Entry<FileType, FileNameMatcher> association : factoryAssociations()) {
      if (!association.getValue().acceptsCharSequence(fileName)) continue;
      if (association.getValue() instanceof ExactFileNameMatcher) return association.getKey();
      if (byExtension == null) byExtension = association.getKey();
    }
    if (byExtension != null) return byExtension;
    if (fileName.equals(".jscsrc")) return com.intellij.json.JsonFileType.INSTANCE; // the host's JSON type also holds this name
    if (fileName.matches(".*\\.(jspf|tag|tagf)")) return com.intellij.ide.highlighter.JspFileType.INSTANCE; // and its JSP type these
    for (FileType type : new FileType[]{com.intellij.json.JsonFileType.INSTANCE, com.intellij.ide.highlighter.XmlFileType.INSTANCE,
      com.intellij.ide.highlighter.HtmlFileType.INSTANCE, org.jetbrains.yaml.YAMLFileType.YML, org.jetbrains.plugins.cucumber.psi.GherkinFileType.INSTANCE,
      org.jetbrains.plugins.slim.SlimFileType.SLIM, com.intellij.lang.properties.PropertiesFileType.INSTANCE,
      com.intellij.ide.highlighter.JspFileType.INSTANCE, org.jetbrains.plugins.scss.SCSSFileType.INSTANCE,
      org.jetbrains.plugins.sass.SASSFileType.INSTANCE, org.jetbrains.plugins.haml.HAMLFileType.HAML, PlainTextFileType.INSTANCE}) {
      if (fileName.endsWith("." + type.getDefaultExtension())) return type;
    }
    return UnknownFileType.INSTANCE;
  }

  /** The type of a file named with that extension. */
  public @NotNull FileType getFileTypeByExtension(@NotNull String extension) {
    return getFileTypeByFileName("." + extension);
  }

  /** The registered file type of that name, or null. */
  public @org.jetbrains.annotations.Nullable FileType findFileTypeByName(@NotNull String fileTypeName) {
    for (FileType type : getRegisteredFileTypes()) {
      if (fileTypeName.equals(type.getName())) return type;
    }
    return null;
  }

  public boolean isFileOfType(@NotNull VirtualFile file, @NotNull FileType type) {
    return file.getFileType() == type;
  }
}
