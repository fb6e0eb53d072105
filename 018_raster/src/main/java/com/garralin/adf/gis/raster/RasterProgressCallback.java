/*
 * Adapts a Java BiConsumer and a cancel flag to GDAL's ProgressCallback. GDAL calls run with a
 * completion fraction and a message, which are forwarded to the consumer. After setCanceled(true),
 * run returns 0, which tells GDAL to stop.
 */
package com.garralin.adf.gis.raster;

import java.util.function.BiConsumer;

import org.gdal.gdal.ProgressCallback;

public class RasterProgressCallback {
    /**
     * The field is volatile so that a cancel set from another thread is seen by the thread running
     * the warp.
     */
    private volatile boolean canceled=false;
    private BiConsumer<Double,String> progress;

    public void setCanceled(boolean canceled){
        this.canceled=canceled;
    }

    public void setProgressCallback(BiConsumer<Double,String> progress){
        this.progress=progress;
    }

    private final ProgressCallback callback=new ProgressCallback() {
        public int run(double dfComplete, String pszMessage) {
            if(progress!=null){
                progress.accept(dfComplete,pszMessage);
            }
            if(canceled){
                return 0;
            }
            else{
                return 1;
            }
        }
    };

    protected ProgressCallback getCallback(){
        return this.callback;
    }
}
