/*
 * A Jackson ObjectMapper set up for lenient parsing and compact output. Two optional chained
 * methods each set the date format and time zone. Callers construct it and then may call
 * useDateTime or useUTC. Both overwrite the same settings, so the last call wins.
 */
package com.bravara.iot.common.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提供ObjectMapper
 */
public class JSONObjectMapper extends ObjectMapper {
    private static final Logger log = LoggerFactory.getLogger(JSONObjectMapper.class);
    private static final long serialVersionUID = -2088277558896145073L;

    public JSONObjectMapper() {
        // Accepts single-quoted strings and unquoted field names, so JSON that is not strict still
        // parses.
        this.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        this.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        this.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // Unknown properties are ignored instead of failing, and a lone value is read as a
        // one-element array.
        this.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        this.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        // Null-valued properties are left out of the output.
        this.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Properties are detected at any visibility, including private fields.
        this.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY);
    }

    /**
     * 使用标准日期格式
     *
     * <pre>
     * yyyy-MM-dd HH:mm:ss
     * </pre>
     */
    public JSONObjectMapper useDateTime() {
        this.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        // The pattern has no offset, so readers must assume this JVM's default zone.
        this.setTimeZone(TimeZone.getDefault());
        return this;
    }

    /**
     * 使用UTC日期格式
     *
     * <pre>
     * yyyy-MM-dd'T'HH:mm:ss.SSSZ
     * </pre>
     */
    public JSONObjectMapper useUTC() {
        this.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        // With the zone fixed to UTC, the Z pattern letter writes the offset as +0000.
        this.setTimeZone(TimeZone.getTimeZone("UTC"));
        return this;
    }
}
