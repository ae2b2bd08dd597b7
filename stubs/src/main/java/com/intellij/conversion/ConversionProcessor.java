// Stand-in for the host: converts one kind of project settings.
package com.intellij.conversion;

public abstract class ConversionProcessor<Settings> {
  public abstract boolean isConversionNeeded(Settings settings);

  public abstract void process(Settings settings) throws CannotConvertException;
}
