-- Tables of the datasource part: data source connections, their rights, backups and statistics,
-- external services, file tiles, graph labels, thumbnails, signatures and catalog data; the
-- districts (schemes, levels, items, item settings, hot districts), the dataset metadata and relations, and the
-- datum datasets with their fields. Column names are the entity property names in lower case.
-- the hot districts keep a PostGIS geometry column
create extension if not exists postgis;


create table if not exists tbds_datastore (
    key varchar(64) primary key,
    name varchar(500),
    category varchar(200),
    datastoretype integer,
    datasourcetype integer,
    url text,
    username varchar(1000),
    password varchar(1000),
    isdefault smallint
);

create table if not exists tbds_right (
    id varchar(64) primary key,
    roleid varchar(64),
    dskey varchar(64),
    datasetid varchar(1000),
    fieldname varchar(200),
    type integer,
    validdate timestamp,
    candisplay integer,
    readable integer,
    writable integer
);
create index if not exists idx_right_role on tbds_right (roleid, dskey);

create table if not exists tbds_backup (
    dskey varchar(64),
    backuppath text,
    backuptime timestamp
);
create index if not exists idx_backup_dskey on tbds_backup (dskey);

create table if not exists tbds_statistic (
    id varchar(1000) primary key,
    dskey varchar(64),
    name varchar(500),
    type integer,
    datacount bigint,
    datasize bigint,
    updatetime timestamp
);

create table if not exists tbds_signature (
    id varchar(64) primary key
);

create table if not exists tbdm_thumb (
    id varchar(1000) primary key,
    image bytea,
    dataid bigint,
    xsize integer,
    ysize integer,
    "offset" integer,
    datasetid varchar(1000)
);
create index if not exists idx_thumb_dataid on tbdm_thumb (dataid);

create table if not exists tbds_service (
    id varchar(1000) primary key,
    name varchar(500),
    aliasname varchar(500),
    servicetype integer,
    url text,
    category varchar(200),
    ext text
);

create table if not exists tbds_tile (
    id varchar(1000) primary key,
    name varchar(500),
    aliasname varchar(500),
    category varchar(200),
    tiletype integer,
    sourceformat integer,
    path text,
    username varchar(1000),
    password varchar(1000)
);

create table if not exists tbds_graphlabel (
    id varchar(64) primary key,
    dskey varchar(64),
    name varchar(500),
    aliasname varchar(500),
    labeltype integer
);

create table if not exists tbcm_catalogdata (
    dataid bigint primary key,
    dataname varchar(500),
    datatype varchar(200),
    serverid bigint,
    registeruser varchar(200),
    updateuser varchar(200),
    registerdate timestamp,
    updatedate timestamp,
    dataamount bigint,
    flag bigint,
    packageid bigint,
    realpkgname varchar(500),
    mainpath text,
    istemp bigint,
    dirid bigint,
    isonserver bigint,
    srcmainpath text,
    containsrootfolder bigint,
    catalogfiles text
);

create table if not exists tbdm_district (
    id bigserial primary key,
    name varchar(500),
    code varchar(200),
    type varchar(200),
    dataphase varchar(200),
    "desc" text,
    isdefault smallint,
    defaultitemid bigint
);

-- xmin and xmax are system columns in PostgreSQL, so the table names the extent item_xmin and so on
create table if not exists tbdm_districtitem (
    id bigserial primary key,
    districtid bigint,
    pid bigint,
    name varchar(500),
    code varchar(200),
    ext varchar(1000),
    levelindex smallint,
    namepaths text,
    isdefault smallint,
    centerx double precision,
    centery double precision,
    item_xmin double precision,
    item_ymin double precision,
    item_xmax double precision,
    item_ymax double precision
);
create index if not exists idx_districtitem_district on tbdm_districtitem (districtid, pid);
create index if not exists idx_districtitem_code on tbdm_districtitem (districtid, code);

create table if not exists tbdm_districtlevel (
    districtid bigint not null,
    "index" smallint not null,
    name varchar(500),
    "desc" text,
    datasetid varchar(1000),
    codefldname varchar(200),
    namefldname varchar(200),
    primary key (districtid, "index")
);

create table if not exists tbdm_districtitemsetting (
    districtid bigint not null,
    "level" smallint not null,
    datasetid varchar(1000),
    codefldname varchar(200),
    primary key (districtid, "level")
);

-- hot districts (DistrictHotServiceImpl): one region per row, opened as a feature class of the app database
create table if not exists tbdm_districthot (
    objectid serial primary key,
    f_name varchar(500),
    f_datasetid varchar(1000),
    f_fieldname varchar(200),
    f_fieldvalue text,
    shape geometry(Geometry, 4490)
);

create table if not exists tbds_datasetmeta (
    id varchar(1000) primary key,
    dataphase varchar(200),
    render text,
    funcservices text,
    detail text
);

create table if not exists tbds_datasetrelation (
    sourceid varchar(1000),
    targetid varchar(1000),
    relation varchar(200)
);
create index if not exists idx_datasetrelation_source on tbds_datasetrelation (sourceid);
create index if not exists idx_datasetrelation_target on tbds_datasetrelation (targetid);

create table if not exists tbds_datum (
    datasetid varchar(1000) primary key,
    geodatasetid varchar(1000),
    name varchar(500),
    aliasname varchar(500),
    datastorekey varchar(200),
    datumdatasettype integer,
    featuretype bigint,
    datamodelids text,
    datumcount bigint,
    spatialdskey varchar(200),
    srid bigint,
    spfwkt text,
    modeltype integer
);
create index if not exists idx_datum_datastore on tbds_datum (datastorekey);

create table if not exists tbds_datumfields (
    id bigserial primary key,
    datasetid varchar(1000),
    name varchar(500),
    aliasname varchar(500),
    identify smallint,
    datumname smallint,
    "system" smallint
);
create index if not exists idx_datumfields_dataset on tbds_datumfields (datasetid);
