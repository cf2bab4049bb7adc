package com.sylavik.jar.utils;

import com.sylavik.cloud.ClientInfo;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;

/**
 * Jackson 1.9 conversions; keys a class does not declare are ignored.
 */
public class JsonUtils {
    private static final ObjectMapper sMapper = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Returns null for empty or malformed JSON.
     */
    public static <T> T objectFromJson(String json, Class<T> cls) {
        try {
            return sMapper.readValue(json, cls);
        } catch (Exception e) {
            LOG.E("objectFromJson: " + e);
            return null;
        }
    }

    /**
     * Returns null when the object cannot be written.
     */
    public static String jsonFromObject(Object obj) {
        try {
            return sMapper.writeValueAsString(obj);
        } catch (IOException e) {
            LOG.E("jsonFromObject: " + e);
            return null;
        }
    }

    public static ClientInfo userFromJson(String json) throws IOException {
        return sMapper.readValue(json, ClientInfo.class);
    }
}
