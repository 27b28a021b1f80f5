/*
 * Correction message from the FARM_FIX topic; updateType selects rpc or split handling, and each
 * FixValue holds one field's new value.
 */
package uml.tech.bigdata.kafka2guangxi.entity.fix;

import lombok.Data;

@Data
public class FarmWorkFix {
    private String did;
    /**
     * yyyyMMddHHmmss
     */
    private String starttime;
    /**
     * Uses the same yyyyMMddHHmmss form as starttime.
     */
    private String endtime;
    private String updateType;
    private FixValue jobArea;
    private FixValue jobWidth;
    private FixValue jobType;
    private FixValue jobEquipment;
    private Double effectiveJobArea;

    @Data
    public static class FixValue {
        private Double newValue;
    }
}
