/*
 * Configures Jackson to be lenient. Parsing accepts single-quoted strings and unquoted field
 * names, ignores unknown properties, lets a single value fill an array and lets an empty string
 * become a null object. Output leaves out null fields, and beans with no properties do not fail.
 */
package com.bravara.iot.server.serialize;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class JSONObjectMapper extends ObjectMapper {
    private static final long serialVersionUID = -2088277558896145073L;

    public JSONObjectMapper() {
        super();
        configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Detects fields, getters, setters and creators of any visibility, so private fields are
        // read and written without accessors.
        setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY);
    }

    /**
     * Sets the text format for dates and the time zone. This method and useUTC each replace the
     * other's format and zone, so the last call wins.
     */
    public JSONObjectMapper useDateTime() {
        setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        setTimeZone(TimeZone.getDefault());
        return this;
    }

    public JSONObjectMapper useUTC() {
        setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        setTimeZone(TimeZone.getTimeZone("UTC"));
        return this;
    }
}
