-- Tables of the workflow part (007_flow, package com.garralin.adf.gbpm). Flowable keeps its own
-- ACT_* tables; these hold flow designs, publish records, activity layout, task comments and
-- messages. Ids are strings made by the services ("FD:", "FG:", "FP:", ... + a snowflake number).

create table gbpm_tb_flow_group (
    id              varchar(64) primary key,
    group_name      varchar(255),
    group_code      varchar(255),
    show_order      integer,
    create_user_id  varchar(64),
    create_time     timestamp,
    update_user_id  varchar(64),
    update_time     timestamp
);

create table gbpm_tb_flow (
    id                   varchar(64) primary key,
    proc_def_name        varchar(255),
    proc_def_key         varchar(255),
    group_id             varchar(64),
    main_publish_id      varchar(64),
    latest_publish_time  timestamp,
    status               integer,
    bpmn_xml             text,
    flow_type            integer,
    version_num          integer,
    create_user_id       varchar(64),
    create_time          timestamp,
    update_user_id       varchar(64),
    update_time          timestamp
);

create table gbpm_tb_flow_var (
    id                  varchar(64) primary key,
    flow_id             varchar(64),
    variable_name       varchar(255),
    show_name           varchar(255),
    variable_type       integer,
    bind_datasource_id  varchar(64),
    bind_relation_id    varchar(64),
    bind_column_id      varchar(64),
    builtin             integer,
    create_user_id      varchar(64),
    create_time         timestamp,
    update_user_id      varchar(64),
    update_time         timestamp
);

create table gbpm_tb_flow_publish (
    id               varchar(64) primary key,
    flow_id          varchar(64),
    proc_def_name    varchar(255),
    proc_def_id      varchar(255),
    group_id         varchar(64),
    deploy_id        varchar(64),
    publish_version  integer,
    active_status    integer,
    main_version     integer,
    publish_time     timestamp,
    publish_user_id  varchar(64)
);

create table gbpm_tb_flow_publish_var (
    id                  varchar(64) primary key,
    flow_publish_id     varchar(64),
    deploy_id           varchar(64),
    variable_name       varchar(255),
    show_name           varchar(255),
    variable_type       integer,
    bind_datasource_id  varchar(64),
    bind_relation_id    varchar(64),
    bind_column_id      varchar(64),
    builtin             integer
);

create table gbpm_tb_activites (
    id                 varchar(64) primary key,
    process_def_id     varchar(255),
    activity_def_name  varchar(255),
    activity_def_key   varchar(255),
    activity_order     integer,
    form_url           varchar(1000),
    muti_type          integer,
    before_gateway     varchar(255),
    after_gateway      varchar(255),
    sub_proc_key       varchar(255),
    link_no            varchar(1000),
    gateway_act        integer,
    deploy_id          varchar(64),
    ext1               varchar(255),
    ext2               varchar(255)
);

create table gbpm_tb_task_comment (
    id               varchar(64) primary key,
    proc_inst_id     varchar(64),
    task_id          varchar(64),
    task_key         varchar(255),
    task_name        varchar(255),
    parent_task_id   varchar(64),
    assignee         varchar(255),
    assignee_name    varchar(255),
    assignee_region  varchar(255),
    delegate_id      varchar(255),
    delegate_name    varchar(255),
    delegate_region  varchar(255),
    delegate_time    timestamp,
    approval_type    varchar(64),
    comment          text,
    task_state       integer,
    create_time      timestamp,
    end_time         timestamp
);

create table gbpm_tb_flow_message (
    id                 varchar(64) primary key,
    proc_def_id        varchar(255),
    proc_def_key       varchar(255),
    proc_def_name      varchar(255),
    proc_inst_id       varchar(64),
    proc_title         varchar(255),
    proc_inst_starter  varchar(255),
    business_key       varchar(255),
    task_id            varchar(64),
    task_def_key       varchar(255),
    task_name          varchar(255),
    task_assignee      varchar(255),
    message_type       integer,
    message_title      varchar(1000),
    message_content    text,
    to_user            varchar(255),
    readed             integer,
    create_user_id     varchar(255),
    create_time        timestamp
);
