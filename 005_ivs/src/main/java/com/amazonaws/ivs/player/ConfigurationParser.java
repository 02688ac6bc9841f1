/*
 * Converts between JSONObjects and plain objects by reflecting over public fields that carry the
 * Json annotation. Reading walks each annotated field, picks its key, enforces the required flag,
 * and hands the value to array, basic-type or nested-object handling; nested objects and object
 * arrays recurse through the same entry points. Writing mirrors this and skips optional fields
 * that are null. Both directions share a static per-class cache of public fields, and nested types
 * need an accessible no-arg constructor.
 */
package com.amazonaws.ivs.player;

import androidx.annotation.Nullable;

import com.amazonaws.ivs.player.json.Json;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConfigurationParser {
    /**
     * Caches getFields() for each class, which includes inherited public fields, so reflection
     * runs once per class.
     */
    static HashMap<Class, Field[]> classToFieldMap = new HashMap<Class, Field[]>();

    @Nullable
    static <T>  T createConfigurationFromJson(JSONObject json, Class<T> cfgClass) throws JSONException {
        T cfg = null;
        try {
            cfg = cfgClass.newInstance();
        } catch (IllegalAccessException | InstantiationException ignored) {
            return cfg;
        }

        updateConfigurationFromJson(json, cfg);
        return cfg;
    }
    /**
     * Fields without the annotation are never touched, and an optional key that is absent keeps
     * the field's current value. When a required key is missing, the exception leaves the fields
     * handled before it already set.
     */
    static <T>  void updateConfigurationFromJson(JSONObject json, T cfg) throws JSONException {
        Field[] type_fields;
        if (classToFieldMap.containsKey(cfg.getClass())) {
            type_fields = classToFieldMap.get(cfg.getClass());
        } else {
            type_fields = cfg.getClass().getFields();
            classToFieldMap.put(cfg.getClass(), type_fields);
        }

        for (Field field : type_fields) {
            Json jsonAnnotation = field.getAnnotation(Json.class);
            if (jsonAnnotation != null) {
                String fieldKey = jsonAnnotation.value();
                // An empty annotation value means the JSON key is the field name.
                if (fieldKey.isEmpty()) {
                    fieldKey = field.getName();
                }
                boolean required = jsonAnnotation.required();
                if(!required && !json.has(fieldKey))
                {
                    // not required and not present. CONTINUE
                    continue;
                }
                else if(required && !json.has(fieldKey))
                {
                    throw new JSONException("Field " + field.getName() + " marked required, but was not found in json");
                }
                // Array types are checked first, because their component type, not the array
                // class, decides the handling.
                if (field.getType().isArray()) {
                    handleArray(field, fieldKey, json, cfg);
                } else {
                    Class fieldType = field.getType();

                    // Basic means primitives, their boxed Integer, Long, Double and Boolean forms,
                    // and String.
                    if(isBasicType(fieldType))
                    {
                        handlePrimitive(field, fieldKey, fieldType, json, cfg);
                    } else {
                        handleComposite(field, fieldKey, fieldType, json, cfg);
                    }
                }
            }
        }
    }
    @Nullable
    static <T>  JSONObject createJsonFromConfiguration(T cfg) throws JSONException {
        JSONObject json = new JSONObject();
        Field[] type_fields;
        if (classToFieldMap.containsKey(cfg.getClass())) {
            type_fields = classToFieldMap.get(cfg.getClass());
        } else {
            type_fields = cfg.getClass().getFields();
            classToFieldMap.put(cfg.getClass(), type_fields);
        }
        for (Field field : type_fields) {
            String fieldName = field.getName();
            Json jsonAnnotation = field.getAnnotation(Json.class);
            if (jsonAnnotation != null) {
                String fieldKey = jsonAnnotation.value();
                if (fieldKey.isEmpty()) {
                    fieldKey = fieldName;
                }
                boolean required = jsonAnnotation.required();
                boolean fieldIsNull = (GetFieldValue(field, cfg) == null);
                if(!required && fieldIsNull)
                {
                    // not required and not present. CONTINUE
                    continue;
                }
                else if(required && fieldIsNull)
                {
                    throw new JSONException("Field " + field.getName() + " marked required, but was null");
                }

                if(field.getType().isArray())
                {
                    Class fld_cls = field.getType().getComponentType();
                    if(isBasicType(fld_cls))
                    {
                        // primitive array type
                        JSONArray jsonArray = new JSONArray(GetFieldValue(field, cfg));

                        json.put(fieldKey, jsonArray);
                    } else {
                        // composite array type
                        Object[] sub_fld = (Object[]) GetFieldValue(field, cfg);
                        JSONArray sub_array = new JSONArray();
                        // Every element of a composite array must be non-null, or requireNonNull
                        // throws NullPointerException.
                        for (int i = 0; i < Objects.requireNonNull(sub_fld).length; ++i) {
                            JSONObject sub_json = createJsonFromConfiguration(Objects.requireNonNull(fld_cls.cast(sub_fld[i])));
                            sub_array.put(sub_json);
                        }
                        json.put(fieldKey, sub_array);
                    }
                } else {
                    Class fld_cls = field.getType();
                    if(isBasicType(fld_cls))
                    {
                        json.put(fieldKey, GetFieldValue(field, cfg));
                    } else {
                        JSONObject sub_json = createJsonFromConfiguration(GetFieldValue(field, cfg));
                        json.put(fieldKey, sub_json);
                    }
                }

            }
        }
        return json;
    }
    /**
     * Unlike single values, a bad array never throws: a non-array value, or any element of the
     * wrong type, sets the field to an empty array of the component type. Example: an int[] field
     * given [1,"2"] becomes new int[0].
     */
    private static <T>  void handleArray(Field field, String fieldKey, JSONObject json, T cfg) throws JSONException {
        Class fieldCls = field.getType();
        Class fieldType = fieldCls.getComponentType();
        if (!(json.get(fieldKey) instanceof JSONArray)) {
            SetFieldValue(field, Array.newInstance(fieldType, 0), cfg);
            return;
        }

        JSONArray jsonArray = json.getJSONArray(fieldKey);
        // Covers both primitive and boxed arrays; Array.set unboxes the value when the component
        // type is primitive.
        if (fieldCls == int[].class || fieldCls == Integer[].class) {
            if (!checkJsonArrayType(jsonArray, Integer.class)) {
                SetFieldValue(field, Array.newInstance(fieldType, 0), cfg);
                return;
            }
            Object v = Array.newInstance(fieldType, jsonArray.length());
            for (int i = 0; i < jsonArray.length(); ++i) {
                Array.set(v, i, jsonArray.getInt(i));
            }
            SetFieldValue(field, v, cfg);
            return;
        } else if (fieldCls == long[].class || fieldCls == Long[].class) {
            if (!checkJsonArrayType(jsonArray, Long.class)) {
                SetFieldValue(field, Array.newInstance(fieldType, 0), cfg);
                return;
            }
            Object v = Array.newInstance(fieldType, jsonArray.length());
            for (int i = 0; i < jsonArray.length(); ++i) {
                // getLong also converts Integer elements, which the type check lets through.
                Array.set(v, i, jsonArray.getLong(i));
            }
            SetFieldValue(field, v, cfg);
            return;
        } else if (fieldCls == double[].class || fieldCls == Double[].class) {
            if (!checkJsonArrayType(jsonArray, Double.class)) {
                SetFieldValue(field, Array.newInstance(fieldType, 0), cfg);
                return;
            }
            Object v = Array.newInstance(fieldType, jsonArray.length());
            for (int i = 0; i < jsonArray.length(); ++i) {
                Array.set(v, i, jsonArray.getDouble(i));
            }
            SetFieldValue(field, v, cfg);
            return;
        } else if (fieldCls == boolean[].class || fieldCls == Boolean[].class) {
            if (!checkJsonArrayType(jsonArray, Boolean.class)) {
                SetFieldValue(field, Array.newInstance(fieldType, 0), cfg);
                return;
            }
            Object v = Array.newInstance(fieldType, jsonArray.length());
            for (int i = 0; i < jsonArray.length(); ++i) {
                Array.set(v, i, jsonArray.getBoolean(i));
            }
            SetFieldValue(field, v, cfg);
            return;
        } else if (fieldCls == String[].class) {
            if (!checkJsonArrayType(jsonArray, String.class)) {
                SetFieldValue(field, Array.newInstance(fieldType, 0), cfg);
                return;
            }
            Object v = Array.newInstance(fieldType, jsonArray.length());
            for (int i = 0; i < jsonArray.length(); ++i) {
                Array.set(v, i, jsonArray.getString(i));
            }
            SetFieldValue(field, v, cfg);
            return;
        } else {
            // composite types
            if (!checkJsonArrayType(jsonArray, JSONObject.class)) {
                SetFieldValue(field, Array.newInstance(fieldType, 0), cfg);
                return;
            }
            // Each element is built through createConfigurationFromJson, so an element whose class
            // cannot be instantiated ends up null.
            Object v = Array.newInstance(fieldType, jsonArray.length());
            for (int i = 0; i < jsonArray.length(); ++i) {
                Array.set(v, i, createConfigurationFromJson(jsonArray.getJSONObject(i), fieldType));
            }
            SetFieldValue(field, v, cfg);
            return;
        }

    }
    /**
     * An element passes if it is an instance of the expected class, or if it is an Integer and the
     * expected class is Long or Double (isFieldTypeLarger tests that with 0L and 0.0). Example:
     * [1, 2.5] passes for Double; [1.5] fails for Integer. An empty array always passes.
     */
    private static <T> boolean checkJsonArrayType(JSONArray array, Class<T> instClass) throws JSONException {
        for (int i = 0; i < array.length(); ++i) {
            boolean isjsonInstanceOfInteger = (array.get(i) instanceof Integer);
            boolean isFieldTypeLarger = instClass.isInstance(0L) || instClass.isInstance(0.0);
            boolean isJsonInstanceSameAsField = instClass.isInstance(array.get(i));
            if (!isJsonInstanceSameAsField && !(isjsonInstanceOfInteger && isFieldTypeLarger)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Unlike arrays, a type mismatch throws instead of falling back to a default; JSONObject.NULL
     * matches no branch and also throws.
     */
    private static <T> void handlePrimitive(Field field, String fieldKey, Class fieldType, JSONObject json, T cfg) throws JSONException {
        Object elem;
        elem = json.get(fieldKey);

        if (fieldType == int.class || fieldType == Integer.class) {
            if (!(elem instanceof Integer)) {
                throw new JSONException("Found json element {" + fieldKey + "} expected type integer, found "+ elem.getClass().getName());
            }
            Integer i = (Integer) elem;
            SetFieldValue(field, i, cfg);
        } else if (fieldType == long.class || fieldType == Long.class) {
            if (!(elem instanceof Long)) {
                // An Integer is accepted for long fields, e.g. 5 parsed by org.json as Integer
                // rather than Long.
                if(elem instanceof Integer)
                {
                    // upconvert allowed
                    SetFieldValue(field, (Integer) elem, cfg);
                } else {
                    throw new JSONException("Found json element {" + fieldKey + "} expected type Long, found "+ elem.getClass().getName());
                }
            } else
            {
                Long f = (Long) elem;
                SetFieldValue(field, f, cfg);
            }

        } else if (fieldType == double.class || fieldType == Double.class) {
            if (!(elem instanceof Double)) {
                // An Integer is likewise accepted for double fields, e.g. 3 rather than 3.0.
                if(elem instanceof Integer)
                {
                    // upconvert allowed
                    SetFieldValue(field, (Integer) elem, cfg);
                } else {
                    throw new JSONException("Found json element {" + fieldKey + "} expected type Double, found " + elem.getClass().getName());
                }
            } else {
                Double d = (Double) elem;
                SetFieldValue(field, d, cfg);
            }

        } else if (fieldType == boolean.class || fieldType == Boolean.class) {
            if (!(elem instanceof Boolean)) {
                throw new JSONException("Found json element {" + fieldKey + "} expected type Boolean, found "+ elem.getClass().getName());
            }
            Boolean b = (Boolean) elem;
            SetFieldValue(field, b, cfg);
        } else if(fieldType == String.class) {
            if (!(elem instanceof String)) {
                throw new JSONException("Found json element {" + fieldKey + "} expected type String, found "+ elem.getClass().getName());
            }
            String s = (String) elem;
            SetFieldValue(field, s, cfg);
        } else
        {
            throw new JSONException("Unhandled primitive case for json");
        }

    }

    /**
     * An existing nested object is updated in place, so its fields that the JSON lacks keep their
     * values; otherwise a new instance is created, and that is null if instantiation fails.
     * getJSONObject throws when the value is not an object.
     */
    private static <T> void handleComposite(Field field, String fieldKey, Class fieldType, JSONObject json, T cfg) throws JSONException {

        JSONObject child = json.getJSONObject(fieldKey);
        Object child_vals = GetFieldValue(field, cfg);
        if(child_vals == null)
        {
            child_vals = createConfigurationFromJson(child, fieldType);
        } else {
            updateConfigurationFromJson(child, child_vals);
        }
        SetFieldValue(field, child_vals, cfg);
    }

    /**
     * The same test decides between direct put and recursion when writing, and between
     * handlePrimitive and handleComposite when reading.
     */
    private static <T> boolean isBasicType(Class<T> fieldType)
    {
        return fieldType.isPrimitive()
                || fieldType == String.class
                || fieldType == Integer.class
                || fieldType == Long.class
                || fieldType == Double.class
                || fieldType == Boolean.class;
    }
    /**
     * Wraps IllegalAccessException in JSONException so that callers handle a single exception
     * type.
     */
    private static <T> void SetFieldValue(Field field, T v, Object obj) throws JSONException {
        try {
            field.set(obj, v);
        } catch (IllegalAccessException e) {
            throw new JSONException("Couldn't set " + field.getName() + " with value " + v);
        }
    }
    /**
     * Same wrapping as SetFieldValue, used for reads.
     */
    private static Object GetFieldValue(Field field, Object obj) throws JSONException {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new JSONException("Couldn't get " + field.getName() + " value");
        }
    }

   /*
   All Serialization / Deserialization must have a no-args constructor to construct the Configuration class, and set each of its fields from the JSON obj
   */
    interface Encodable {
        /**
         * Nothing in this class calls these methods; implementers parse themselves from JSON and
         * serialize themselves back.
         */
        void updateWithJson(JSONObject json) throws JSONException;
        JSONObject toJson() throws JSONException;
    }
}
