/*
 * Holds shared lookup tables as public static mutable fields. Only the vehicle-type map is filled
 * here, once at class load; the did set and the other two maps start empty.
 */
package uml.tech.bigdata.kafka2guangxi.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Constants {

    // 需要转发的did
    public static Set<String> transferDids = new HashSet<>();

    // 作业动作
    public static Map<String,String> workTypeMap = new HashMap();

    // 农机类型
    public static Map<String,String> vehicleTypeMap = new HashMap();

    // 设备did与设备号vin的映射
    public static Map<String,String> didVehicleNoMap = new HashMap();

    // 农机类型
    static {
        // Keys are Chinese machine-type names and values are numeric codes kept as strings, "1" to
        // "13". A name not listed looks up as null.
        vehicleTypeMap.put("拖拉机","1");
        vehicleTypeMap.put("收获机","2");
        vehicleTypeMap.put("植保机","3");
        vehicleTypeMap.put("其他","4");

        vehicleTypeMap.put("插秧机","5");
        vehicleTypeMap.put("播种机","6");

        vehicleTypeMap.put("开沟机","7");
        vehicleTypeMap.put("灭茬机","8");
        vehicleTypeMap.put("穴播机","9");

        vehicleTypeMap.put("搂草机","10");
        vehicleTypeMap.put("无人机","11");
        vehicleTypeMap.put("制肥机","12");
        vehicleTypeMap.put("烘干机","13");
    }


}
