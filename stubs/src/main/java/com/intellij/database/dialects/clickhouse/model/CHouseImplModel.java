// Stand-in for the host: the ClickHouse database model implementation (an empty modifiable model).
package com.intellij.database.dialects.clickhouse.model;

import com.intellij.database.model.basic.BasicModModel;

public class CHouseImplModel implements BasicModModel {
}
