/*
 * Spring application event that carries a DataQueryResult beside its source object. The result is
 * set once in the constructor and listeners read it through the getter.
 */
package com.garralin.adf.dms.datasource.event;

import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;

import org.springframework.context.ApplicationEvent;

public class DatasetAfterDataQueryEvent extends ApplicationEvent {
  private final DataQueryResult dataQueryResult;

  public DatasetAfterDataQueryEvent(Object source, DataQueryResult dataQueryResult) {
    super(source);

    this.dataQueryResult = dataQueryResult;
  }

  public DataQueryResult getDataQueryResult() {
    return dataQueryResult;
  }
}
