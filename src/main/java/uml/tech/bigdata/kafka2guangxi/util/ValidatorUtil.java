/*
 * Checks any object against its Bean Validation constraints with one shared Hibernate Validator.
 * It logs each failed property with its value and reports pass or fail.
 */
package uml.tech.bigdata.kafka2guangxi.util;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.HibernateValidatorConfiguration;

public class ValidatorUtil<T> {

    static Log log = LogFactory.get();

    /**
     * Built once at class load. failFast(false) collects every violation instead of stopping at
     * the first, so all failing fields get logged.
     */
    private static Validator validator = Validation
            .byProvider(HibernateValidator.class)
            .configure()
            // 快速失败模式 true 快速失败  false  普通模式
            .failFast(false)
            .buildValidatorFactory()
            .getValidator();

    /**
     * Returns true only when no violations are found. For example, two bad fields give two log
     * lines and false.
     */
    public static <T> boolean valid(T t){
        Set<ConstraintViolation<T>> constraintViolations = validator.validate(t);
        constraintViolations.iterator().forEachRemaining(c -> log.info("失败参数:" + c.getPropertyPath() + "=" + c.getInvalidValue()));
        if (constraintViolations.size() > 0){
            return false;
        }
        return true;
    }



}
