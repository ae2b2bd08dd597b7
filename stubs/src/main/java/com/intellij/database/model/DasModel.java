// Stand-in for the host: a database model seen through the read-only API.
package com.intellij.database.model;


public interface DasModel {
  DasModel EMPTY = new DasModel() {
  };
}
