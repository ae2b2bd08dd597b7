// Stand-in for the host: converts "true"/"false" (and, if allowed, "yes"/"no", "on"/"off", "1"/"0") to a boolean text.
package com.intellij.util.xml.converters.values;

import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.ResolvingConverter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.Collection;

/**
 * Accepts a text, case ignored, only if it is one of the listed variants; otherwise gives null;
 * converting back returns it unchanged.
 */
public class BooleanValueConverter extends ResolvingConverter<String> {
  private static final String[] VARIANTS = {"true", "false"};
  private static final String[] ALL_VARIANTS = {"true", "false", "yes", "no", "on", "off", "1", "0"};
  private final boolean myAllowSoft;

  public BooleanValueConverter(boolean allowSoft) {
    myAllowSoft = allowSoft;
  }

  @Override
  public @Nullable String fromString(@Nullable String s, ConvertContext context) {
    return s != null && Arrays.asList(myAllowSoft ? ALL_VARIANTS : VARIANTS).contains(s.toLowerCase()) ? s : null;
  }

  @Override
  public @Nullable String toString(@Nullable String s, ConvertContext context) {
    return s;
  }

  @Override
  public @NotNull Collection<String> getVariants(ConvertContext context) {
    return Arrays.asList(myAllowSoft ? ALL_VARIANTS : VARIANTS);
  }
}
