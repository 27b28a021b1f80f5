/*
 * Holds one fixed key string used as a Redis cache key.
 */
package uml.tech.bigdata.kafka2guangxi.util;

public class RedisConstants {

    public static final String CACHE_KEY = "nrmv:guangxi:cache";
}
