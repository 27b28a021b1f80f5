/*
 * One part of a split work, holding only its area.
 */
package uml.tech.bigdata.kafka2guangxi.entity.fix;

import lombok.Data;

@Data
public class FarmWorkSplitDetail {
    private Double jobArea;
}
