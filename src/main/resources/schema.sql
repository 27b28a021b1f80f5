-- MariaDB schema of kafka2guangxi; stubs/services.sh applies it.
CREATE TABLE IF NOT EXISTS farm_work (
    id                 BIGINT AUTO_INCREMENT PRIMARY KEY,
    did                VARCHAR(64) NOT NULL,
    job_type           INT,
    job_equipment      INT,
    job_start_time     DATETIME,
    job_end_time       DATETIME,
    job_area           DOUBLE,
    effective_job_area DOUBLE,
    job_width          DOUBLE,
    avg_depth          DOUBLE,
    job_start_lat      VARCHAR(32),
    job_start_lon      VARCHAR(32),
    KEY idx_farm_work_did_start (did, job_start_time)
) DEFAULT CHARSET = utf8mb4;

-- Each work sent to the platform: success 1 when it was accepted, 0 when it was refused.
CREATE TABLE IF NOT EXISTS work_info (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    success     TINYINT NOT NULL,
    device_id   VARCHAR(64),
    work_type   VARCHAR(16),
    work_date   VARCHAR(10),
    begin_time  VARCHAR(19),
    end_time    VARCHAR(19),
    car_id      VARCHAR(64),
    area_survey DOUBLE,
    area        DOUBLE,
    latitude    DOUBLE,
    longitude   DOUBLE,
    loc1        VARCHAR(64),
    loc2        VARCHAR(64),
    loc3        VARCHAR(64),
    loc4        VARCHAR(64),
    loc5        VARCHAR(255),
    arg1        DOUBLE,
    created_at  TIMESTAMP DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET = utf8mb4;
