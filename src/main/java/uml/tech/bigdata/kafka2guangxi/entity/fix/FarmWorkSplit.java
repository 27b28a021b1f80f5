/*
 * Split correction naming a work by device and start, with its parts.
 */
package uml.tech.bigdata.kafka2guangxi.entity.fix;

import java.util.List;

import lombok.Data;

@Data
public class FarmWorkSplit {
    private String did;
    private String starttime;
    private List<FarmWorkSplitDetail> list;
}
