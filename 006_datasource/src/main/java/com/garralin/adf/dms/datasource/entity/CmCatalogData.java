/*
 * Serializable record of one catalog data entry, holding naming, server, audit, package and path
 * fields. Lombok @Data generates the getters, setters, equals, hashCode and toString.
 */
package com.garralin.adf.dms.datasource.entity;

import com.garralin.adf.dms.datasource.datum.model.CatalogFile;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class CmCatalogData
    implements Serializable {

    private Long dataId;

    private String dataName;

    private String datatype;

    private Long serverId;

    private String registerUser;

    private String updateUser;

    private Date registerDate;

    private Date updateDate;

    private Long dataAmount;

    private Long flag;

    private Long packageId;

    private String realPkgName;

    private String mainPath;

    private Long isTemp;

    private Long dirId;

    private Long isOnServer;

    private String srcMainPath;

    private Long containsRootFolder;

    /**
     * Catalog files appear twice, as this string and as the files list below. Nothing in this
     * class keeps the two in step.
     */
    private String catalogFiles;

    private List<CatalogFile> files;

}
