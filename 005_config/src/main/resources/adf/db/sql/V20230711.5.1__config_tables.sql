-- Tables of the config part: attachments, base maps and base-map schemes, colour schemes, draw
-- schemes, front-end schemes, materials, data templates, system log and system parameters.
-- Column names are the entity property names in lower case.

create table if not exists tbcm_attachment (
    id varchar(64) primary key,
    relatedtype varchar(200),
    relatedid varchar(200),
    filename varchar(1000),
    createtime timestamp,
    tag text
);
create index if not exists idx_attachment_related on tbcm_attachment (relatedtype, relatedid);

create table if not exists tbcm_baselayermap (
    id varchar(64) primary key,
    pid varchar(64),
    schemeid varchar(64),
    name varchar(500),
    code varchar(200),
    type integer,
    "order" integer,
    isdefault smallint,
    enable smallint,
    picture text,
    extension text,
    serviceurl text,
    minlevel integer,
    maxlevel integer,
    visible2d smallint,
    visible3d smallint,
    note smallint,
    subdomain varchar(500),
    servicevague smallint,
    openavoidance smallint,
    annotationpixelrange integer
);
create index if not exists idx_baselayermap_pid on tbcm_baselayermap (pid);
create index if not exists idx_baselayermap_scheme on tbcm_baselayermap (schemeid);

create table if not exists tbcm_basemap (
    id varchar(64) primary key,
    name varchar(500),
    type integer,
    groupid varchar(64),
    "order" integer,
    isdefault integer,
    serviceurl text,
    enable integer,
    minlevel integer,
    maxlevel integer,
    visible2d integer,
    visible3d integer,
    note integer,
    subdomain varchar(500),
    servicevague integer,
    openavoidance integer,
    annotationpixelrange integer,
    extension text,
    picture bytea
);

create table if not exists tbcm_color_scheme (
    id varchar(64) primary key,
    name varchar(500)
);

create table if not exists tbcm_color_item (
    id varchar(64) primary key,
    colorid varchar(64),
    name varchar(500),
    code varchar(200),
    color varchar(200)
);
create index if not exists idx_color_item_color on tbcm_color_item (colorid);

create table if not exists tbcm_draw_scheme (
    id varchar(64) primary key,
    name varchar(500),
    "desc" text,
    style text,
    groupid varchar(64),
    type integer,
    userid varchar(64),
    createtime timestamp
);

create table if not exists tbcm_frontscheme (
    key varchar(200) primary key,
    name varchar(500),
    type varchar(200),
    "group" varchar(500),
    "order" integer,
    bindinguser integer,
    userid varchar(64),
    scheme text
);

create table if not exists tbcm_material (
    id varchar(64) primary key,
    name varchar(500),
    "desc" text,
    groupid varchar(64),
    type varchar(50),
    sourcename varchar(1000),
    createtime timestamp,
    content bytea,
    thumbnail bytea
);
create index if not exists idx_material_group on tbcm_material (groupid);

create table if not exists tbdm_geotemplate (
    id varchar(64) primary key,
    code varchar(200),
    name varchar(500),
    datasets text
);

create table if not exists tbsys_log (
    id bigserial primary key,
    eventid integer,
    content text,
    "time" timestamp,
    username varchar(200),
    ip varchar(200),
    clientos varchar(200),
    clientplatform varchar(200),
    browsertype varchar(200)
);
create index if not exists idx_log_time on tbsys_log ("time");

create table if not exists tbsys_sysparam (
    id bigserial primary key,
    type integer,
    groupid bigint,
    key varchar(200),
    name varchar(500),
    value text,
    "desc" text,
    userkey varchar(200)
);
