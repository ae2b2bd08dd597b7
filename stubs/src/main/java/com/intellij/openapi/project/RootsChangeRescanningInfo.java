// Stand-in for the host: tells a roots change how much of the project to scan again.
package com.intellij.openapi.project;

public interface RootsChangeRescanningInfo {
  RootsChangeRescanningInfo TOTAL_RESCAN = new RootsChangeRescanningInfo() {};
  RootsChangeRescanningInfo RESCAN_DEPENDENCIES_IF_NEEDED = new RootsChangeRescanningInfo() {};
}
