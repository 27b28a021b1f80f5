/*
 * Checks that ValidatorUtil.valid accepts a bean only when its NotNull and Min(1) constraints both
 * hold, and rejects it when either one fails.
 */
package uml.tech.bigdata.kafka2guangxi.util;

import static org.assertj.core.api.Assertions.assertThat;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.junit.jupiter.api.Test;

class ValidatorUtilTest {

    static class Bean {
        @NotNull
        String did;
        @Min(1)
        int points;

        Bean(String did, int points) {
            this.did = did;
            this.points = points;
        }
    }

    @Test
    void validIsFalseWhileAnyConstraintFails() {
        assertThat(ValidatorUtil.valid(new Bean("NJTEST0000000001", 1))).isTrue();
        // A null did breaks NotNull alone, since points of 1 meets Min(1).
        assertThat(ValidatorUtil.valid(new Bean(null, 1))).isFalse();
        // A points value of 0 sits just under the Min(1) bound.
        assertThat(ValidatorUtil.valid(new Bean("NJTEST0000000001", 0))).isFalse();
    }
}
