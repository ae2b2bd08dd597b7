// Stand-in for the host: hands out the layout settings of each graph of a project.
package com.intellij.openapi.graph.settings;

import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.WeakHashMap;

public class GraphSettingsProvider {
  private final Map<Graph2D, GraphSettings> mySettings = new WeakHashMap<>();

  public static GraphSettingsProvider getInstance(Project project) {
    return project.getService(GraphSettingsProvider.class);
  }

  public synchronized GraphSettings getSettings(Graph2D graph) {
    return mySettings.computeIfAbsent(graph, g -> new GraphSettings());
  }
}
