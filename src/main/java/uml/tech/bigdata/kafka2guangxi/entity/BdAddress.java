/*
 * Nests the reply's parts: a status, and a result holding province, city, district and town plus a
 * description.
 */
package uml.tech.bigdata.kafka2guangxi.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Baidu's reverse geocoding reply.
 */
public class BdAddress {

    @Data
    public static class GeoAddress {
        private int status;
        private GeoResult result;
    }

    @Data
    public static class GeoResult {
        private AddressComponent addressComponent;
        /**
         * The reply spells this key sematic_description, so the mapping must keep that spelling to
         * fill the field.
         */
        @JsonProperty("sematic_description")
        private String sematicDescription;
    }

    @Data
    public static class AddressComponent {
        private String province;
        private String city;
        private String district;
        private String town;
    }
}
