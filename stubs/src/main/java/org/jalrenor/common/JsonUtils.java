// Stand-in for the maker's common library (not served by any registry): JSON over Jackson, failures
// thrown unchecked.
package org.jalrenor.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class JsonUtils {

    private static final JsonUtils INSTANCE = new JsonUtils(new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));

    private final ObjectMapper mapper;

    private JsonUtils(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /** The shared instance: knows java.time and ignores unknown properties. */
    public static JsonUtils getInstance() {
        return INSTANCE;
    }

    public static JsonUtils createInstance(ObjectMapper mapper) {
        return new JsonUtils(mapper);
    }

    public <T> T readValue(byte[] json, Class<T> type) {
        try {
            return mapper.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String writeValueAsString(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
