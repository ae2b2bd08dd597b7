package com.jetbrains.plugins.reactnative;

import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.function.Supplier;

/**
 * The platform a React Native app is run on. The label names its radio button in the run
 * configuration editor; the possible arguments are the options of the platform's run command
 * offered for completion there.
 */
public enum ReactNativePlatform implements Supplier<String> {
  ANDROID("Android", List.of("--variant", "--appFolder", "--appId", "--appIdSuffix", "--main-activity", "--deviceId",
                             "--no-packager", "--port")),
  IOS("iOS", List.of("--simulator", "--configuration", "--scheme", "--project-path", "--device", "--udid",
                     "--no-packager", "--port"));

  private final String myLabel;
  private final List<String> myPossibleArguments;

  ReactNativePlatform(@NotNull String label, @NotNull List<String> possibleArguments) {
    myLabel = label;
    myPossibleArguments = possibleArguments;
  }

  @Override
  public @NotNull String get() {
    return myLabel;
  }

  public @NotNull List<String> getPossibleArguments() {
    return myPossibleArguments;
  }
}
