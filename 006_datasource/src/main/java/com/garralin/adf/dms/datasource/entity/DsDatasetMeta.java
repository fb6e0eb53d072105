/*
 * A plain mutable bean holding extension metadata for a dataset, identified by id, with every
 * field stored as a string. It has only getters and setters, with no validation or defaults, and
 * unlike the other entities here it is not Serializable.
 */
package com.garralin.adf.dms.datasource.entity;

/**
 * @Description: 数据集元数据扩展表
 */
public class DsDatasetMeta {

    /**
     * Every field starts as null and the setters accept null, so callers must check values before
     * using them.
     */
    private String id;
    private String dataPhase;

    private String render;

    private String funcServices;

    private String detail;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDataPhase() {
        return dataPhase;
    }

    public void setDataPhase(String dataPhase) {
        this.dataPhase = dataPhase;
    }

    public String getRender() {
        return render;
    }

    public void setRender(String render) {
        this.render = render;
    }

    public String getFuncServices() {
        return funcServices;
    }

    public void setFuncServices(String funcServices) {
        this.funcServices = funcServices;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }


}
