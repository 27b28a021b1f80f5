/*
 * Work body posted to the workinfo endpoint and saved to work_info through BigdataMapper; loc1 to
 * loc5 carry province, city, district, town and description.
 */
package uml.tech.bigdata.kafka2guangxi.entity;

import lombok.Data;

@Data
public class WorkInfo {
    private String deviceId;
    private String workType;
    private String workDate;
    private String beginTime;
    private String endTime;
    private String carId;
    private Double areaSurvey;
    private Double area;
    private Double latitude;
    private Double longitude;
    private String loc1;
    private String loc2;
    private String loc3;
    private String loc4;
    private String loc5;
    private Double arg1;
}
