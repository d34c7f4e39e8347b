package app.auth;

/**
 * key/value存储
 */
public interface KeyValueStore {
    /**
     * 写入key/value
     *
     * @param key 键
     * @param value 值
     */
    void put(String key, String value);

    /**
     * 通过键获取值
     *
     * @param key 键
     * @return 值
     */
    String get(String key);
}
