/*
 * Body sent to the phoneinfo endpoint: device, position, image url and time.
 */
package uml.tech.bigdata.kafka2guangxi.entity;

import lombok.Data;

@Data
public class PhotoInfo {
    private String deviceId;
    private String latitude;
    private String longitude;
    private String url;
    private String workTime;
}
