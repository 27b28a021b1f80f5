package uml.tech.bigdata.kafka2guangxi.mapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import uml.tech.bigdata.kafka2guangxi.entity.FarmWork;

@Mapper
public interface FarmWorkMapper {

    /**
     * The device's farm work whose job start time lies between startTime and endTime
     * (yyyy-MM-dd HH:mm:ss, both included).
     */
    @Select("select * from farm_work where did = #{did} and job_start_time between #{startTime} and #{endTime} "
            + "order by job_start_time limit 1")
    FarmWork selectFarmWork(@Param("did") String did, @Param("startTime") String startTime, @Param("endTime") String endTime);
}
