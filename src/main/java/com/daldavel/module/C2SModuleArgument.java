package com.daldavel.module;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Key/value arguments and results of module calls, read from and written to JSON with
 * C2SModule.gson. Nested objects are read back as C2SModuleArgument and arrays as Object[]; JSON
 * numbers come in as Double.
 */
public class C2SModuleArgument extends HashMap<String, Object> {

    public C2SModuleArgument() {
        super();
    }

    public C2SModuleArgument(Map<String, ?> map) {
        super(map);
    }

    public C2SModuleArgument(JSONObject json) throws JSONException {
        super();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(key, fromJSONValue(json.get(key)));
        }
    }

    private static Object fromJSONValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return new C2SModuleArgument((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Object[] list = new Object[array.length()];
            for (int i = 0; i < list.length; i++) {
                list[i] = fromJSONValue(array.get(i));
            }
            return list;
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    /**
     * Maps (as Gson reads nested objects) become C2SModuleArgument and lists become Object[].
     */
    @SuppressWarnings("unchecked")
    private static Object normalize(Object value) {
        if (value instanceof Map && !(value instanceof C2SModuleArgument)) {
            C2SModuleArgument arg = new C2SModuleArgument();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                arg.put(String.valueOf(entry.getKey()), normalize(entry.getValue()));
            }
            return arg;
        }
        if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            Object[] array = new Object[list.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = normalize(list.get(i));
            }
            return array;
        }
        return value;
    }

    /**
     * Returns the value of key, with a nested object as C2SModuleArgument and an array as
     * Object[]; the converted value replaces the stored one.
     */
    public Object getObject(String key) {
        Object value = get(key);
        Object normalized = normalize(value);
        if (normalized != value) {
            put(key, normalized);
        }
        return normalized;
    }

    /**
     * A number or boolean is given as text (a whole number without a fraction); any other
     * non-string value gives null.
     */
    public String getString(String key) {
        Object value = get(key);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                return String.valueOf((long) d);
            }
            return String.valueOf(d);
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return null;
    }

    /**
     * Missing or unreadable values are false; a number is true when it is not 0.
     */
    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return false;
    }

    /**
     * Missing or unreadable values are 0; a fraction is cut toward zero.
     */
    public int getInteger(String key) {
        return (int) getLong(key);
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof String) {
            try {
                return (long) Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public void putData(String key, Object value) {
        put(key, value);
    }

    /**
     * The name of the game callback the result is for, with the status also carried as data.
     */
    public void setCallbackReturnName(String name) {
        put("callbackReturnName", name);
    }

    public void setCallbackErrCode(int code) {
        put("callbackErrCode", code);
    }

    public void setCallbackErrMsg(String message) {
        put("callbackErrMsg", message);
    }

    /**
     * Nested arguments become objects, Object[] and collections become arrays and null becomes
     * JSONObject.NULL.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : entrySet()) {
            try {
                json.put(entry.getKey(), toJSONValue(entry.getValue()));
            } catch (JSONException e) {
                // a NaN or infinite number has no JSON form and is left out
            }
        }
        return json;
    }

    private static Object toJSONValue(Object value) {
        if (value instanceof C2SModuleArgument) {
            return ((C2SModuleArgument) value).toJSONObject();
        }
        if (value instanceof Map) {
            return ((C2SModuleArgument) normalize(value)).toJSONObject();
        }
        if (value instanceof Object[] || value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (value instanceof Object[]) ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
                array.put(toJSONValue(item));
            }
            return array;
        }
        return JSONObject.wrap(value);
    }
}
