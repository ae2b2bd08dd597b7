// Stand-in for the host: paints hints inside Docker settings fields.
package com.intellij.docker;

import javax.swing.Icon;
import javax.swing.JComponent;
import java.awt.Graphics;

public final class DockerConfigurablesUtil {
  private DockerConfigurablesUtil() {
  }

  public static void paintHint(Graphics g, JComponent component, char[] hint) {
  }

  public static void paintHintIcon(Graphics g, JComponent component, Icon icon) {
  }
}
