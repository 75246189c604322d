/*
 * Wraps a Jackson mapper behind a lazily created shared instance, with helpers to parse, write and
 * convert JSON text, bytes, streams and objects. Every helper goes through the single objectMapper
 * field, so replacing it with objectMapper(...) or changing it with filter(...) affects all later
 * calls on that instance. The String readers treat blank input as empty, while the byte, stream
 * and map readers hand input straight to Jackson.
 */
package com.bravara.iot.server.serialize;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;

public class JSON {
    private static JSON instance;

    private JSONObjectMapper objectMapper = new JSONObjectMapper();

    /**
     * Creates the instance on the first call and returns that same one afterwards, so settings
     * made on it are seen by every caller.
     */
    public static JSON getInstance() {
        return null == instance ? (instance = new JSON()) : instance;
    }

    public JSON objectMapper(JSONObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        return this;
    }

    /**
     * 指定对象序列化时可以忽略的字段
     *
     * @param filterName 指定的类注解 eg: @JsonFilter(value="filterName") -> private String name;
     * @param properties 类中的属性 eg:new String[] {"name"} -> private String name;
     * @return JSON
     */
    public JSON filter(String filterName, String... properties) {
        // Builds a new provider holding only this filter, so each call discards any filter set by
        // an earlier call.
        FilterProvider filterProvider = new SimpleFilterProvider()
                .addFilter(filterName, SimpleBeanPropertyFilter.serializeAllExcept(properties));
        objectMapper.setFilterProvider(filterProvider);
        return this;
    }

    public ObjectNode JSONObject() {
        return objectMapper.createObjectNode();
    }

    public ArrayNode JSONArray() {
        return objectMapper.createArrayNode();
    }

    @SneakyThrows
    public JsonNode read(String json) {
        // Blank or null text gives an empty object node rather than a parse error.
        return StringUtils.isNotBlank(json) ? objectMapper.readTree(json) : JSONObject();
    }

    @SneakyThrows
    public JsonNode read(byte[] bytes) {
        return objectMapper.readTree(bytes);
    }

    @SneakyThrows
    public JsonNode read(InputStream inputStream) {
        return objectMapper.readTree(inputStream);
    }

    @SneakyThrows
    public String obj2json(Object pojo) {
        // A null object gives an empty string, not the text null.
        return pojo != null ? objectMapper.writeValueAsString(pojo) : "";
    }

    @SneakyThrows
    public <T> T json2pojo(String json, Class<T> clazz) {
        return StringUtils.isNotBlank(json) ? objectMapper.readValue(json, clazz) : null;
    }

    public <T> Map<String, T> json2map(String json, Class<T> clazz) throws Exception {
        // T is erased at runtime, so this read yields plain Jackson values (maps for JSON
        // objects), and each is then converted to clazz; blank text is not special-cased here.
        Map<String, Map<String, Object>> map = (Map) objectMapper.readValue(json, new TypeReference<Map<String, T>>() {
        });
        Map<String, T> result = new HashMap<>();
        map.forEach((key, value) -> result.put(key, object2pojo(value, clazz)));
        return result;
    }

    @SneakyThrows
    public <T> List<T> json2list(String json, Class<T> clazz) {
        // Blank text gives an empty ArrayList; otherwise the element type comes from
        // getCollectionType as ArrayList of clazz.
        return StringUtils.isNotBlank(json) ? objectMapper.readValue(json, getCollectionType(clazz)) : new ArrayList<>();
    }

    public <T> T object2pojo(Object object, Class<T> clazz) {
        return objectMapper.convertValue(object, clazz);
    }

    public Map object2Map(Object object) {
        return objectMapper.convertValue(object, new TypeReference<LinkedHashMap>() {
        });
    }

    public <T> List<T> object2list(Object object, Class<T> clazz) {
        return objectMapper.convertValue(object, new TypeReference<List<LinkedHashMap>>() {
        }).stream().map(map -> this.object2pojo(map, clazz)).collect(Collectors.toList());
    }

    @SneakyThrows
    public <T> String format(T entity) {
        return entity != null ? objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(entity) : "";
    }

    public String reduce(List<JsonNode> list) {
        // Merges pairs from the left into a fresh object, setting right-hand fields last, so on a
        // duplicate key the later node wins: {"a":1} and {"a":2,"b":3} give {"a":2,"b":3}. An
        // empty list gives {}, and a single node is returned as it is.
        return list.stream().reduce((l, r) -> {
            ObjectNode node = JSONObject();
            l.fields().forEachRemaining(it -> node.set(it.getKey(), it.getValue()));
            r.fields().forEachRemaining(it -> node.set(it.getKey(), it.getValue()));
            return node;
        }).orElse(JSONObject()).toString();
    }

    private JavaType getCollectionType(Class<?>... elementClasses) {
        return objectMapper.getTypeFactory().constructParametricType(ArrayList.class, elementClasses);
    }
}
