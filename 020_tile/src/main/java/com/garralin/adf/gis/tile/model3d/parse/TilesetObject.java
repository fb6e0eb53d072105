/*
 * Represents one kept tile: its bounding volume, its content uri (null when the tile has no
 * content) and a child list. Only the root returned by filterTileset gets a child list, which
 * holds all kept descendants flat, or null.
 */
package com.garralin.adf.gis.tile.model3d.parse;

import java.util.List;

public class TilesetObject {
    private Tiles3dBoundingVolume boundingVolume;
    private String contentUri;
    private List<TilesetObject> children;

    public Tiles3dBoundingVolume getBoundingVolume() {
        return boundingVolume;
    }
    public void setBoundingVolume(Tiles3dBoundingVolume boundingVolume) {
        this.boundingVolume = boundingVolume;
    }
    public String getContentUri() {
        return contentUri;
    }
    public void setContentUri(String contentUri) {
        this.contentUri = contentUri;
    }
    public List<TilesetObject> getChildren() {
        return children;
    }
    public void setChildren(List<TilesetObject> children) {
        this.children = children;
    }
}
