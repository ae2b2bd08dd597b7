// Stand-in for the host: the message bus of a data grid, leading to its data producer.
package com.intellij.database.datagrid;

public interface DataGridMessageBus {
  interface DataProducer {
    void processRequest(DataRequest request);
  }

  DataProducer getDataProducer();
}
