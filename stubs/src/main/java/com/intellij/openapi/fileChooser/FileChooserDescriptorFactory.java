// Stand-in for the host: common file chooser descriptors.
package com.intellij.openapi.fileChooser;

public final class FileChooserDescriptorFactory {
  private FileChooserDescriptorFactory() {
  }

  public static FileChooserDescriptor createSingleFolderDescriptor() {
    return new FileChooserDescriptor(false, true, false, false, false, false);
  }

  public static FileChooserDescriptor createSingleFileOrExecutableAppDescriptor() {
    return new FileChooserDescriptor(true, false, false, false, false, false);
  }

  public static FileChooserDescriptor createSingleFileNoJarsDescriptor() {
    return new FileChooserDescriptor(true, false, false, false, false, false);
  }

  public static FileChooserDescriptor createSingleFileDescriptor() {
    return new FileChooserDescriptor(true, false, false, false, false, false);
  }

  /** One file of the type. */
  public static FileChooserDescriptor createSingleFileDescriptor(@org.jetbrains.annotations.NotNull com.intellij.openapi.fileTypes.FileType fileType) {
    // The filter is dropped by this stub's withFileFilter, so every file stays selectable here;
    // the host's descriptor accepts only files of the type.
    return createSingleFileDescriptor().withFileFilter(file -> file.getFileType() == fileType);
  }

  public static FileChooserDescriptor createSingleLocalFileDescriptor() {
    return new FileChooserDescriptor(true, false, false, false, false, false);
  }
}
