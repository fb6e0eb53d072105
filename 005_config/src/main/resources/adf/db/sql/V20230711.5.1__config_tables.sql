-- Tables of the config part: attachments, base maps and base-map schemes, colour schemes, draw
-- schemes, front-end schemes, materials, data templates, system log and system parameters; the
-- metadata (records, values, keyword index, templates and their fields), the dictionaries (domains
-- and their values) and the file models (models, node properties, file data).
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
-- the material types (rows without a group): no route makes them, the groups are saved under them
insert into tbcm_material (id, name, createtime)
select t.id, t.name, t.createtime from (values
    ('icon', '图标', timestamp '2023-07-11 00:00:01'),
    ('image', '图片', timestamp '2023-07-11 00:00:02'),
    ('model', '模型', timestamp '2023-07-11 00:00:03')) as t (id, name, createtime)
where not exists (select 1 from tbcm_material m where m.id = t.id);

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

create table if not exists tbcm_metadata (
    id bigserial primary key,
    relatedidtype integer,
    relatedid varchar(1000),
    keywords text
);
create index if not exists idx_metadata_related on tbcm_metadata (relatedidtype, relatedid);

create table if not exists tbcm_metadatavalue (
    id varchar(64) primary key,
    metadataid bigint,
    templateid bigint,
    fieldname varchar(500),
    type integer,
    value text
);
create index if not exists idx_metadatavalue_metadata on tbcm_metadatavalue (metadataid);

create table if not exists tbcm_metakeyword (
    key varchar(500) primary key,
    metadataids text
);

create table if not exists tbcm_metatemplate (
    id bigserial primary key,
    key varchar(200),
    name varchar(500),
    des text,
    category varchar(200)
);

create table if not exists tbcm_metatemplatefield (
    id bigserial primary key,
    pid bigint,
    templateid bigint,
    name varchar(500),
    type integer,
    dictionarykey varchar(200),
    defaultvalue text,
    "isnull" integer,
    length integer,
    "order" integer,
    multiselect smallint
);
create index if not exists idx_metatemplatefield_template on tbcm_metatemplatefield (templateid);

create table if not exists tbdm_domain (
    dictionaryid bigserial primary key,
    dictionarykey varchar(200),
    dictionaryname varchar(500),
    dictionarylength bigint,
    dictionarytype bigint,
    dictionarydes text
);

create table if not exists tbdm_domainvalue (
    id bigserial primary key,
    dictionaryid bigint,
    fatherid bigint,
    code varchar(200),
    name varchar(500),
    remark text,
    level bigint,
    "order" bigint
);
create index if not exists idx_domainvalue_dictionary on tbdm_domainvalue (dictionaryid, fatherid);

create table if not exists tbdm_filemodel (
    id bigserial primary key,
    name varchar(500),
    "desc" text,
    category varchar(200),
    objecttypeid smallint,
    modelkey smallint,
    object text
);

create table if not exists tbdm_fileproperty (
    id varchar(64) primary key,
    name varchar(500),
    key varchar(200),
    objecttype integer,
    necessary smallint,
    "unique" smallint
);

create table if not exists tbdm_filedata (
    dataid varchar(64) primary key,
    dataname varchar(500),
    datatype varchar(200),
    datumdatasetid varchar(1000),
    serverid varchar(64),
    registeruser varchar(200),
    updateuser varchar(200),
    registerdate timestamp,
    updatedate timestamp,
    dataamount bigint,
    flag bigint,
    packageid bigint,
    realpkgname varchar(500),
    mainpath varchar(2000),
    istemp bigint,
    dirid bigint,
    isonserver bigint,
    srcmainpath varchar(2000),
    containsrootfolder bigint,
    catalogfiles text
);
create index if not exists idx_filedata_dataset on tbdm_filedata (datumdatasetid);
