/*
 * One track point: its time and coordinates, all kept as strings.
 */
package uml.tech.bigdata.kafka2guangxi.entity;

import lombok.Data;

@Data
public class TrackInfo {
    private String trackTime;
    private String longitude;
    private String latitude;
}
