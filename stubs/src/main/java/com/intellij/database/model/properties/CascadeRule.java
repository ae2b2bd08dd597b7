// Stand-in for the host: the rule a foreign key applies on update or delete.
package com.intellij.database.model.properties;


public enum CascadeRule { cascade, no_action, restrict, set_default, set_null }
