/*
 * Holds tile metadata for a WMTS source on top of the base TileMeta: a style, a tile request URL,
 * a capabilities URL and a map of tile matrix sets keyed by string. Plain accessors fill and read
 * the four fields. equals and hashCode use those same fields after the superclass's own result, so
 * equal objects always hash alike. canEqual keeps equality symmetric when subclasses are involved.
 */
package com.garralin.adf.gis.tile.wmts;

import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.meta.TileSchema;

import java.util.Map;

public class WMTSTileMeta extends TileMeta {
    private String style;

    private String tileUrl;

    private String capabilitiesUrl;

    /**
     * The setter stores the caller's map itself, so later changes to that map alter this object's
     * equals and hashCode.
     */
    private Map<String, TileSchema> tileMatrixSets;

    public String getStyle() {
        return style;
    }

    /**
     * The accessor pair getGetTileUrl and setGetTileUrl reads and writes the tileUrl field, and
     * toString labels it getTileUrl.
     */
    public String getGetTileUrl() {
        return tileUrl;
    }

    public String getGetCapabilitiesUrl() {
        return capabilitiesUrl;
    }

    public Map<String, TileSchema> getTileMatrixSets() {
        return tileMatrixSets;
    }

    public void setStyle(final String style) {
        this.style = style;
    }

    public void setGetTileUrl(final String getTileUrl) {
        this.tileUrl = getTileUrl;
    }

    public void setGetCapabilitiesUrl(final String getCapabilitiesUrl) {
        this.capabilitiesUrl = getCapabilitiesUrl;
    }

    public void setTileMatrixSets(final Map<String, TileSchema> tileMatrixSets) {
        this.tileMatrixSets = tileMatrixSets;
    }

    @Override
    public String toString() {
        return "WMTSTileMeta(style=" + this.getStyle() + ", getTileUrl=" + this.getGetTileUrl() + ", getCapabilitiesUrl=" + this.getGetCapabilitiesUrl() + ", tileMatrixSets=" + this.getTileMatrixSets() + ")";
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof WMTSTileMeta)) {
            return false;
        } else {
            WMTSTileMeta meta = (WMTSTileMeta)o;
            // Asks the other object whether it accepts this one, so a subclass that overrides
            // canEqual to reject plain WMTSTileMeta makes equality fail in both directions.
            if (!meta.canEqual(this)) {
                return false;
            } else if (!super.equals(o)) {
                return false;
            } else {
                Object style = this.getStyle();
                Object style1 = meta.getStyle();
                // Null-safe comparison: two nulls match, but null against a value does not.
                if (style == null) {
                    if (style1 != null) {
                        return false;
                    }
                } else if (!style.equals(style1)) {
                    return false;
                }

                Object getTileUrl = this.getGetTileUrl();
                Object getTileUrl1 = meta.getGetTileUrl();
                if (getTileUrl == null) {
                    if (getTileUrl1 != null) {
                        return false;
                    }
                } else if (!getTileUrl.equals(getTileUrl1)) {
                    return false;
                }

                Object getCapabilitiesUrl = this.getGetCapabilitiesUrl();
                Object getCapabilitiesUrl1 = meta.getGetCapabilitiesUrl();
                if (getCapabilitiesUrl == null) {
                    if (getCapabilitiesUrl1 != null) {
                        return false;
                    }
                } else if (!getCapabilitiesUrl.equals(getCapabilitiesUrl1)) {
                    return false;
                }

                Object tileMatrixSets = this.getTileMatrixSets();
                Object tileMatrixSets1 = meta.getTileMatrixSets();
                if (tileMatrixSets == null) {
                    if (tileMatrixSets1 != null) {
                        return false;
                    }
                } else if (!tileMatrixSets.equals(tileMatrixSets1)) {
                    return false;
                }

                return true;
            }
        }
    }

    /**
     * A subclass that adds compared fields should override this to accept only its own type.
     */
    @Override
    public boolean canEqual(final Object other) {
        return other instanceof WMTSTileMeta;
    }

    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = super.hashCode();
        Object style = this.getStyle();
        // A null field contributes 43, so with all four fields null and a superclass hash h the
        // result is ((((h*59+43)*59+43)*59+43)*59+43) in int arithmetic that may overflow.
        result = result * PRIME + (style == null ? 43 : style.hashCode());
        Object getTileUrl = this.getGetTileUrl();
        result = result * PRIME + (getTileUrl == null ? 43 : getTileUrl.hashCode());
        Object getCapabilitiesUrl = this.getGetCapabilitiesUrl();
        result = result * PRIME + (getCapabilitiesUrl == null ? 43 : getCapabilitiesUrl.hashCode());
        Object tileMatrixSets = this.getTileMatrixSets();
        result = result * PRIME + (tileMatrixSets == null ? 43 : tileMatrixSets.hashCode());
        return result;
    }
}
