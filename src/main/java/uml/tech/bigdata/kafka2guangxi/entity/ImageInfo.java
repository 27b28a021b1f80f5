/*
 * Holds an image message from the US_IMAGE topic: device, upload time and content.
 */
package uml.tech.bigdata.kafka2guangxi.entity;

import lombok.Data;

@Data
public class ImageInfo {
    private String did;
    /**
     * yyyyMMddHHmmss
     */
    private String uploadTime;
    private String content;
}
