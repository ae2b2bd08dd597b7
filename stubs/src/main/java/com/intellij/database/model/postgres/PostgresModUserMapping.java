// Stand-in for the host: a modifiable PostgreSQL user mapping of a model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicIdentifiedElement;

public interface PostgresModUserMapping extends BasicIdentifiedElement {
}
