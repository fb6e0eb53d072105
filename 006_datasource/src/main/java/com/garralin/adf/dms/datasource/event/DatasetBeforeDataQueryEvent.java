/*
 * Spring application event that pairs a source object with a QueryFilterBasicDTO. The filter
 * reference is fixed at construction and listeners read it through the getter.
 */
package com.garralin.adf.dms.datasource.event;

import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;

import org.springframework.context.ApplicationEvent;

public class DatasetBeforeDataQueryEvent extends ApplicationEvent {
  private final QueryFilterBasicDTO queryFilter;

  public DatasetBeforeDataQueryEvent(Object source, QueryFilterBasicDTO queryFilter) {
    super(source);

    this.queryFilter = queryFilter;
  }

  public QueryFilterBasicDTO getQueryFilter() {
    return queryFilter;
  }
}
