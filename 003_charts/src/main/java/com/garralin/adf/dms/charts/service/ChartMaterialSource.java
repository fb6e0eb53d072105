/*
 * Resolves a material id to its name and opens that material's content as an input stream.
 */
package com.garralin.adf.dms.charts.service;

import java.io.IOException;
import java.io.InputStream;

public interface ChartMaterialSource {
  String getMaterialName(String materialId);
  
  InputStream getMaterialStream(String materialId) throws IOException;
}
