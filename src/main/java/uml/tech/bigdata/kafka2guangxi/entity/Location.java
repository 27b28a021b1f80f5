/*
 * Body sent to the trackinfo endpoint: one device and its track points.
 */
package uml.tech.bigdata.kafka2guangxi.entity;

import java.util.List;

import lombok.Data;

@Data
public class Location {
    private String deviceId;
    private List<TrackInfo> trackInfos;
}
