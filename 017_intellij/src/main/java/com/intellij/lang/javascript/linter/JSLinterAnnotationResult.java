/*
 * Holds the outcome of one linter run over an input: the errors tied to positions, an optional
 * file-level annotation, and the config file that fixes can point at. All fields are final and set
 * once. The static factories build three shapes: errors only, errors plus a file-level annotation,
 * or a file-level annotation with an empty error list. JSLinterAnnotationsBuilder reads these back
 * through the getters when it turns a result into highlighting.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T ties the result to the linter state type of its input, but the raw-typed myInput field and
 * constructor do not enforce it; only the factories, which take JSLinterInput<T>, do.
 */
public class JSLinterAnnotationResult<T extends JSLinterState> {

  private final JSLinterInput myInput;
  private final List<JSLinterError> myErrors;
  private final JSLinterFileLevelAnnotation myFileLevelError;
  private final VirtualFile myConfigFile;

  public JSLinterAnnotationResult(@NotNull JSLinterInput input, @NotNull List<JSLinterError> errors,
                                  @Nullable JSLinterFileLevelAnnotation fileLevelError, @Nullable VirtualFile configFile) {
    myInput = input;
    // The list is stored as passed, not copied here, so a caller that keeps and later changes it
    // also changes what getErrors returns.
    myErrors = errors;
    myFileLevelError = fileLevelError;
    myConfigFile = configFile;
  }

  @NotNull
  public JSLinterInput getInput() {
    return myInput;
  }

  @NotNull
  public List<JSLinterError> getErrors() {
    return myErrors;
  }

  public JSLinterFileLevelAnnotation getFileLevelError() {
    return myFileLevelError;
  }

  /**
   * apply in the builder tests this before calling getFileLevelError, which returns null when the
   * result was built without a file-level annotation.
   */
  public boolean hasFileLevelInfo() {
    return myFileLevelError != null;
  }

  @Nullable
  public VirtualFile getConfigFile() {
    return myConfigFile;
  }

  public static <T extends JSLinterState> JSLinterAnnotationResult<T> createLinterResult(@NotNull JSLinterInput<T> input,
                                                                                         @NotNull List<? extends JSLinterError> errors,
                                                                                         @Nullable VirtualFile configFile) {
    // ContainerUtil.newArrayList turns the wildcard List<? extends JSLinterError> into the
    // List<JSLinterError> the constructor needs; the file-level annotation is null, so
    // hasFileLevelInfo reports false.
    return new JSLinterAnnotationResult<>(input, ContainerUtil.newArrayList(errors), null, configFile);
  }

  public static <T extends JSLinterState> JSLinterAnnotationResult<T> createLinterResult(@NotNull JSLinterInput<T> input,
                                                                                         @NotNull JSLinterFileLevelAnnotation fileLevelAnnotation,
                                                                                         @NotNull List<? extends JSLinterError> errors,
                                                                                         @Nullable VirtualFile configFile) {
    // Same as the overload above, but it keeps a non-null file-level annotation, so
    // hasFileLevelInfo reports true.
    return new JSLinterAnnotationResult<>(input, ContainerUtil.newArrayList(errors), fileLevelAnnotation, configFile);
  }

  @NotNull
  public static <T extends JSLinterState> JSLinterAnnotationResult<T> create(@NotNull JSLinterInput<T> input,
                                                                             @NotNull JSLinterFileLevelAnnotation fileLevelAnnotation,
                                                                             @Nullable VirtualFile config) {
    // Collections.emptyList() is immutable, so the list from getErrors on this result cannot be
    // added to; this shape carries only a file-level message.
    JSLinterAnnotationResult<T> result =
      new JSLinterAnnotationResult<>(input, Collections.emptyList(), fileLevelAnnotation, config);
    return result;
  }
}
