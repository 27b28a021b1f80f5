/*
 * Holds one farm_work row as FarmWorkMapper's select returns it; the start latitude and longitude
 * stay strings and must parse as numbers before a work can be built.
 */
package uml.tech.bigdata.kafka2guangxi.entity;

import java.util.Date;

import lombok.Data;

@Data
public class FarmWork {
    private String did;
    private Integer jobType;
    private Integer jobEquipment;
    private Date jobStartTime;
    private Date jobEndTime;
    private Double jobArea;
    private Double effectiveJobArea;
    private Double jobWidth;
    private Double avgDepth;
    private String jobStartLat;
    private String jobStartLon;
}
