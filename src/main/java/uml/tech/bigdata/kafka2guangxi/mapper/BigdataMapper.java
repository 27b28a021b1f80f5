/*
 * Both inserts write the same sixteen WorkInfo fields into work_info and differ only in the
 * literal success flag, 1 or 0.
 */
package uml.tech.bigdata.kafka2guangxi.mapper;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;

import uml.tech.bigdata.kafka2guangxi.entity.WorkInfo;

/**
 * Records each work sent to the platform in work_info; success tells the accepted ones from the
 * refused ones.
 */
@Mapper
public interface BigdataMapper {

    /**
     * COLUMNS and VALUES must keep the same order, since each placeholder fills the column at its
     * position; adding a field means editing both.
     */
    String COLUMNS = "device_id, work_type, work_date, begin_time, end_time, car_id, area_survey, area, "
            + "latitude, longitude, loc1, loc2, loc3, loc4, loc5, arg1";

    /**
     * Each #{name} binds the WorkInfo property of that name as a statement parameter.
     */
    String VALUES = "#{deviceId}, #{workType}, #{workDate}, #{beginTime}, #{endTime}, #{carId}, #{areaSurvey}, #{area}, "
            + "#{latitude}, #{longitude}, #{loc1}, #{loc2}, #{loc3}, #{loc4}, #{loc5}, #{arg1}";

    @Insert("insert into work_info (success, " + COLUMNS + ") values (1, " + VALUES + ")")
    int insertSuccess(WorkInfo workInfo);

    @Insert("insert into work_info (success, " + COLUMNS + ") values (0, " + VALUES + ")")
    int insertFailure(WorkInfo workInfo);
}
