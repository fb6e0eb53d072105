-- Tables of the metadata (records, values, keyword index, templates and their fields), the
-- dictionaries (domains and their values) and the file models (models, node properties, file data).
-- Column names are the entity property names in lower case.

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
