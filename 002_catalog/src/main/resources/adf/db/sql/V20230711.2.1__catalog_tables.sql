-- Tables of the application catalogs, the resource catalog, favourites, rights, map scenes,
-- display schemes and statistic results. Column names are the entity property names in lower case.

create table if not exists tbcm_catalogapp (
    id varchar(64) primary key,
    name varchar(500),
    aliasname varchar(500),
    des varchar(500),
    isdefault smallint,
    "order" integer,
    usestartlocation smallint,
    startcenterx double precision,
    startcentery double precision,
    startscale double precision,
    layersortbyorder smallint,
    loadbasemap smallint
);

create table if not exists tbcm_catalognodeapp (
    id varchar(64) primary key,
    appcatalogid varchar(64),
    datasetid varchar(1000),
    resnodeid varchar(64),
    datasetname varchar(500),
    nodename varchar(500),
    nodetype integer,
    datasettype integer,
    servicetype integer,
    tiletype integer,
    datumtype integer,
    modeltype integer,
    featuretype integer,
    des text,
    fatherid varchar(64),
    "order" integer,
    autoload smallint,
    canchoose smallint,
    canquery smallint,
    render text,
    isdefault smallint,
    definequerystring text,
    usestartlocation smallint,
    startcenterx double precision,
    startcentery double precision,
    startscale double precision,
    picture bytea,
    layerorder integer,
    dataphase varchar(200),
    datasetrender text,
    showaggregation smallint,
    aggregationsetting text,
    serviceformat integer,
    showtimeline smallint,
    minlevel integer,
    maxlevel integer,
    servicevague smallint,
    node_xmin double precision,
    node_ymin double precision,
    node_xmax double precision,
    node_ymax double precision,
    extension text,
    nodephase varchar(200),
    showlabel smallint,
    autoloadchart smallint,
    charturl text
);
create index if not exists idx_catalognodeapp_catalog on tbcm_catalognodeapp (appcatalogid, fatherid);

create table if not exists tbcm_catalognoderes (
    id varchar(64) primary key,
    datasetid varchar(1000),
    datasetname varchar(500),
    nodename varchar(500),
    nodetype integer,
    datasettype integer,
    servicetype integer,
    tiletype integer,
    datumtype integer,
    modeltype integer,
    featuretype integer,
    des text,
    fatherid varchar(64),
    "order" integer,
    autoload smallint,
    canchoose smallint,
    canquery smallint,
    servicezoom integer,
    serviceendzoom integer,
    styleid varchar(200),
    serviceminx double precision,
    serviceminy double precision,
    servicemaxx double precision,
    servicemaxy double precision,
    servicevague smallint,
    startcenterx double precision,
    startcentery double precision,
    startscale double precision,
    fields text,
    dataphase varchar(200),
    render text,
    serviceformat integer,
    extendconfig text,
    otherconfig text
);

create table if not exists tbcm_catalogappright (
    id bigint primary key,
    roleid varchar(64),
    catalogid varchar(64),
    isnode integer,
    validstarttime timestamp,
    validendtime timestamp
);

create table if not exists tbcm_catalogfavoritenode (
    userid varchar(64),
    nodeid varchar(64),
    name varchar(500),
    type integer,
    catalogid varchar(64),
    catalogtype integer,
    pid varchar(64),
    "order" integer
);

create table if not exists tbcm_catalognodeapp_chart (
    nodeid varchar(64),
    catalogid varchar(64),
    chartsceneid varchar(64)
);

create table if not exists tbcm_catalognodeapp_indicator (
    nodeid varchar(64),
    catalogid varchar(64),
    indicatorid varchar(64)
);

create table if not exists tbcm_mapscene (
    id varchar(64) primary key,
    pid varchar(64),
    name varchar(500),
    type integer,
    "desc" text,
    layerinfo text,
    location text,
    charturl text,
    picture bytea,
    userid varchar(64)
);

create table if not exists tbcm_mapviewscheme (
    id bigserial primary key,
    name varchar(500),
    groupname varchar(500),
    catalogmodel smallint,
    appcatalogid varchar(64),
    cardid varchar(64),
    layerinfo text,
    location text,
    charturl text,
    picture bytea,
    userid varchar(64),
    ispublic integer,
    "desc" text,
    exttype varchar(200),
    hotkey varchar(200),
    "order" integer
);

create table if not exists tbcm_countstatconfig (
    id bigint primary key,
    fatherid bigint,
    name varchar(500),
    des text,
    type integer,
    "order" integer,
    datasetid varchar(1000),
    timefield varchar(200),
    districtnamefield varchar(200),
    districtcodefield varchar(200)
);

create table if not exists tbcm_resinventoryconfig (
    config text
);
