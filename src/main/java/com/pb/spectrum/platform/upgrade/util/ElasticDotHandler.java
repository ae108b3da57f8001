package com.pb.spectrum.platform.upgrade.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Field names are stored in the mapping in hash form ("addr#city"), because a dot would make the
 * server nest the field; these maps join each such name to its dot form ("addr.city").
 */
public class ElasticDotHandler {

    private static final String HASH = "#";
    private static final String DOT = ".";

    /**
     * Maps each hash-form name to its dot form; null when the list is null.
     */
    public static Map<String, String> getNewToOldFieldMap(List<String> fields) {
        return getFieldMap(fields, false);
    }

    /**
     * Maps each dot form to its hash-form name; null when the list is null.
     */
    public static Map<String, String> getOldtoNewFieldMap(List<String> fields) {
        return getFieldMap(fields, true);
    }

    private static Map<String, String> getFieldMap(List<String> fields, boolean dotToHash) {
        if (fields == null) return null;
        Map<String, String> fieldMap = new HashMap<>();
        for (String field : fields) {
            // Names without a hash are skipped, so a mapping with no hash fields gives an empty
            // map, not null.
            if (field.contains(HASH)) {
                // Every hash is replaced, so "a#b#c" becomes "a.b.c".
                String dotField = field.replace(HASH, DOT);
                if (dotToHash) {
                    // Names with the same dot form, such as "a.b#c" and "a#b#c", collide here; the
                    // later one wins.
                    fieldMap.put(dotField, field);
                } else {
                    fieldMap.put(field, dotField);
                }
            }
        }
        return fieldMap;
    }
}
