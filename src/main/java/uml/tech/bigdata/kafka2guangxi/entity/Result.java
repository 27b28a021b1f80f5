/*
 * Outcome of a send: a code, a message and any attached data.
 */
package uml.tech.bigdata.kafka2guangxi.entity;

import lombok.Data;

@Data
public class Result {
    private String code;
    private String msg;
    private Object data;
}
