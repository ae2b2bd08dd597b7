/*
 * Represents the autodetected file set that holds a Spring Boot file set's bootstrap
 * configuration, and derives its id and name from that Boot set.
 */
package com.intellij.spring.boot.cloud.model.bootstrap;

import com.intellij.icons.AllIcons;
import com.intellij.spring.facet.SpringAutodetectedFileSet;
import com.intellij.spring.facet.SpringFacet;
import com.intellij.spring.facet.SpringFileSet;
import com.intellij.ui.LayeredIcon;

import icons.SpringApiIcons;
import icons.SpringBootApiIcons;

import javax.swing.Icon;

class SpringBootBootstrapFileSet extends SpringAutodetectedFileSet {

  static final String BOOTSTRAP_ID_PREFIX = "bootstrap_";

  /**
   * Layers the Spring file set icon with the Boot overlay and a runnable mark.
   */
  private static final LayeredIcon ICON = new LayeredIcon(new Icon[]{SpringApiIcons.FileSet, SpringBootApiIcons.SpringBoot_Overlay, AllIcons.Nodes.RunnableMark});

  SpringBootBootstrapFileSet(SpringFileSet bootFileSet, SpringFacet facet) {
    // For a Boot set with id X and name N, the id becomes bootstrap_X and the name becomes "N
    // Bootstrap"; the config file name contributor tests that prefix.
    super(BOOTSTRAP_ID_PREFIX + bootFileSet.getId(), bootFileSet.getName() + " Bootstrap", facet, ICON);
  }

}
