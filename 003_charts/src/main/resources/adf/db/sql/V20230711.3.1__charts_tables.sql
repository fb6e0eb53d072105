-- Tables of the statistic indicators, chart scenes with their versions, templates, materials and
-- snapshots, and chart reports. Column names are the entity property names in lower case.

create table if not exists tbchart_indicator (
    id varchar(64) primary key,
    pid varchar(64),
    name varchar(500),
    des text,
    type integer,
    "order" integer,
    userid varchar(64),
    ispublic smallint,
    enable integer,
    creator varchar(200),
    createtime timestamp,
    datasetid varchar(1000),
    groupfields text,
    indicatorfields text,
    timefield varchar(200),
    districtfield varchar(200),
    districtnamefield varchar(200),
    filterstr text,
    dskey varchar(64),
    datasql text,
    datatype integer,
    apiparams text,
    businessinfo text,
    stattimeunit integer,
    statstarttime timestamp,
    statinterval bigint,
    stattablename varchar(200)
);

create table if not exists tbchart_scene (
    id varchar(64) primary key,
    pid varchar(64),
    name varchar(500),
    type integer,
    des text,
    config text,
    picture text,
    labels text,
    "order" integer,
    userid varchar(64),
    ispublic smallint,
    createtime timestamp
);

create table if not exists tbchart_scene_version (
    id varchar(64) primary key,
    sceneid varchar(64),
    config text,
    versiontime timestamp,
    clientip varchar(200),
    username varchar(200)
);

create table if not exists tbchart_scene_template (
    id varchar(64) primary key,
    name varchar(500),
    type integer,
    des text,
    config text,
    picture text,
    labels text,
    userid varchar(64),
    creator varchar(200),
    createtime timestamp
);

create table if not exists tbchart_scene_material (
    id varchar(64) primary key,
    ownertype integer,
    ownerid varchar(64),
    name varchar(500),
    type varchar(50),
    content bytea,
    createtime timestamp
);

create table if not exists tbchart_snapshot (
    id bigserial primary key,
    sceneid varchar(64),
    snapshotkey varchar(200),
    name varchar(500),
    sceneshot bytea,
    mapshot bytea,
    createtime timestamp
);

create table if not exists tbchart_report (
    id varchar(64) primary key,
    pid varchar(64),
    name varchar(500),
    type integer,
    des text,
    config text,
    "order" integer,
    createtime timestamp
);
