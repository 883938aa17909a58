-- The module's own tables, in the plainest form the given SQL needs.
CREATE TABLE t_fr_receiptchangedetail (fentryid BIGINT PRIMARY KEY, fid BIGINT, fsourcebillid VARCHAR(255), fcurrency BIGINT DEFAULT 0);
CREATE TABLE t_fr_glrpaybill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(255), fcurrencyfield BIGINT);
CREATE TABLE t_fr_glrrecbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(255));
CREATE TABLE t_fr_glrreccaventry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fsourcebillno VARCHAR(255));
