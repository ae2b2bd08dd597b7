// Stand-in for the host: describes ClickHouse model objects for the UI.
package com.intellij.database.dialects.clickhouse.model;

import com.intellij.database.model.DescriptionService;

public class CHouseDescriptionService implements DescriptionService {
}
