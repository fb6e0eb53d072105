-- Tables of the data source connections, their rights, backups and statistics, external services,
-- file tiles, graph labels, thumbnails, signatures and catalog data. Column names are the entity
-- property names in lower case.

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
