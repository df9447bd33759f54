-- data-dump schema: the tables of the entities, object_rich_text and the seed rows the program needs.
-- The per-object tables are created at run time from the org's describe metadata.

CREATE TABLE IF NOT EXISTS `data_object` (
  `name` varchar(255) NOT NULL COMMENT '对象api',
  `label` varchar(255) DEFAULT NULL COMMENT '对象名称',
  `data_work` int(11) NOT NULL DEFAULT 0 COMMENT '是否启用',
  `data_index` int(11) DEFAULT NULL COMMENT '序号',
  `data_lock` int(11) NOT NULL DEFAULT 0 COMMENT '锁',
  `need_update` tinyint(1) NOT NULL DEFAULT 0 COMMENT '需要增量',
  `last_update_date` datetime DEFAULT NULL COMMENT '最后更新时间',
  `blob_field` varchar(255) DEFAULT NULL COMMENT '二进制字段name',
  `extra_field` varchar(1000) DEFAULT NULL COMMENT '额外字段',
  `update_field` varchar(255) DEFAULT NULL COMMENT '更新字段',
  PRIMARY KEY (`name`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '迁移对象';

CREATE TABLE IF NOT EXISTS `data_field` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `api` varchar(255) DEFAULT NULL COMMENT '对象名称',
  `field` varchar(255) DEFAULT NULL COMMENT '字段api',
  `name` varchar(255) DEFAULT NULL COMMENT '字段名称',
  `reference_to` varchar(1000) DEFAULT NULL COMMENT '目标对象',
  `left_index` int(11) DEFAULT NULL COMMENT '左列序号',
  `right_index` int(11) DEFAULT NULL COMMENT '右列序号',
  `on_list` tinyint(1) DEFAULT NULL COMMENT '是否列表展示',
  `sf_type` varchar(50) DEFAULT NULL COMMENT 'sf类别',
  `is_createable` tinyint(1) DEFAULT NULL COMMENT '是否可编辑',
  `is_nillable` tinyint(1) DEFAULT NULL COMMENT '是否为空',
  `is_defaulted_on_create` tinyint(1) DEFAULT NULL COMMENT '是否默认值',
  PRIMARY KEY (`id`),
  KEY `IDX_data_field_api` (`api`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '对象字段';

CREATE TABLE IF NOT EXISTS `data_batch` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `name` varchar(255) DEFAULT NULL COMMENT '对象api',
  `label` varchar(255) DEFAULT NULL COMMENT '对象名称',
  `sync_start_date` datetime DEFAULT NULL COMMENT '开始同步时间',
  `sync_end_date` datetime DEFAULT NULL COMMENT '结束同步时间',
  `first_db_num` int(11) DEFAULT NULL COMMENT '首次同步数据量',
  `first_sf_num` int(11) DEFAULT NULL COMMENT '首次查询数据量',
  `db_num` int(11) DEFAULT NULL COMMENT '同步数据量',
  `sf_num` int(11) DEFAULT NULL COMMENT '查询数据量',
  `sync_status` int(11) DEFAULT NULL COMMENT '同步状态 1:正常 0:误差',
  `first_sync_date` datetime DEFAULT NULL COMMENT '首次同步时间',
  `created_date` datetime DEFAULT NULL COMMENT '创建时间',
  `last_modified_date` datetime DEFAULT NULL COMMENT '最后更新时间',
  `sf_add_num` int(11) DEFAULT NULL COMMENT '目标org新增数据量',
  `sf_update_num` int(11) DEFAULT NULL COMMENT '目标org更新数据量',
  PRIMARY KEY (`id`),
  KEY `IDX_data_batch_name` (`name`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '对象批次';

CREATE TABLE IF NOT EXISTS `data_batch_history` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `name` varchar(255) DEFAULT NULL COMMENT '对象api',
  `batch` int(11) DEFAULT NULL COMMENT '批次',
  `start_date` datetime DEFAULT NULL COMMENT '开始时间',
  `end_date` datetime DEFAULT NULL COMMENT '结束时间',
  `sync_start_date` datetime DEFAULT NULL COMMENT '开始同步时间',
  `sync_end_date` datetime DEFAULT NULL COMMENT '结束同步时间',
  `sf_num` int(11) DEFAULT NULL COMMENT '查询数据量',
  `db_num` int(11) DEFAULT NULL COMMENT '同步数据量',
  `sync_status` int(11) DEFAULT NULL COMMENT '同步状态 1:正常 0:误差',
  `cost` varchar(50) DEFAULT NULL COMMENT '耗时',
  `target_sf_num` int(11) DEFAULT NULL COMMENT '目标org数据量',
  `target_update_num` int(11) DEFAULT NULL COMMENT '目标org更新数据量',
  PRIMARY KEY (`id`),
  KEY `IDX_data_batch_history_name` (`name`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '批次历史';

CREATE TABLE IF NOT EXISTS `data_picklist` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `api` varchar(255) DEFAULT NULL COMMENT '对象名称',
  `field` varchar(255) DEFAULT NULL COMMENT '字段api',
  `label` varchar(255) DEFAULT NULL COMMENT '选项名称',
  `value` varchar(255) DEFAULT NULL COMMENT '选项值',
  PRIMARY KEY (`id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '字段选项';

CREATE TABLE IF NOT EXISTS `data_report` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `apis` text COMMENT 'apis',
  `type` int(11) DEFAULT NULL COMMENT '类别 1存量 2增量',
  `created_date` datetime DEFAULT NULL COMMENT '创建时间',
  PRIMARY KEY (`id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '数据报表';

CREATE TABLE IF NOT EXISTS `data_report_detail` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `report_id` int(11) DEFAULT NULL COMMENT 'data_report id',
  `api` varchar(255) DEFAULT NULL COMMENT 'api',
  `num` int(11) DEFAULT NULL COMMENT '数量',
  `created_date` datetime DEFAULT NULL COMMENT '创建时间',
  PRIMARY KEY (`id`),
  KEY `IDX_data_report_detail_report_id` (`report_id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '数据报表详情';

CREATE TABLE IF NOT EXISTS `mail_config` (
  `code` varchar(255) NOT NULL COMMENT '编码',
  `value` varchar(1000) DEFAULT NULL COMMENT '值',
  PRIMARY KEY (`code`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '邮件配置';

CREATE TABLE IF NOT EXISTS `org_config` (
  `code` varchar(255) NOT NULL COMMENT '编码',
  `value` varchar(1000) DEFAULT NULL COMMENT '值',
  PRIMARY KEY (`code`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'org配置';

CREATE TABLE IF NOT EXISTS `system_config` (
  `code` varchar(255) NOT NULL COMMENT '编码',
  `value` varchar(1000) DEFAULT NULL COMMENT '值',
  PRIMARY KEY (`code`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '系统配置';

CREATE TABLE IF NOT EXISTS `object_rich_text` (
  `Id` varchar(255) NOT NULL,
  `record_id` varchar(18) DEFAULT NULL COMMENT '记录id',
  `object_api` varchar(255) DEFAULT NULL COMMENT '对象api',
  `file_name` varchar(255) DEFAULT NULL COMMENT '文件名',
  `field_id` varchar(255) DEFAULT NULL COMMENT '图片refid',
  `field_api` varchar(255) DEFAULT NULL COMMENT '字段api',
  `file_url` varchar(1000) DEFAULT NULL COMMENT '文件路径',
  `is_dump` tinyint(1) NOT NULL DEFAULT 0 COMMENT '是否存储',
  `is_upload` tinyint(1) NOT NULL DEFAULT 0 COMMENT '是否上传',
  PRIMARY KEY (`Id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '富文本图片';

INSERT IGNORE INTO `mail_config` (`code`, `value`) VALUES ('MAIL_SEND_TO', 'admin@localhost');

INSERT IGNORE INTO `system_config` (`code`, `value`) VALUES
  ('BATCH_TYPE', 'YEAR'),
  ('EXECUTOR_SIZE', '10'),
  ('FILE_TRANSFORM_PATH', 'transform');

INSERT IGNORE INTO `org_config` (`code`, `value`) VALUES
  ('SOURCE_ORG_URL', ''),
  ('SOURCE_ORG_USERNAME', ''),
  ('SOURCE_ORG_PASSWORD', ''),
  ('TARGET_ORG_URL', ''),
  ('TARGET_ORG_USERNAME', ''),
  ('TARGET_ORG_PASSWORD', '');
