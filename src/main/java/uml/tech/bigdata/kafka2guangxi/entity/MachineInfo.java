/*
 * Holds one vehicle number, with getters and setters generated by Lombok.
 */
package uml.tech.bigdata.kafka2guangxi.entity;

import lombok.Data;

@Data
public class MachineInfo {
    private String vehicleNo;
}
