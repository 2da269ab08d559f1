/*
 * Converts between Gson JSON trees and Android Bundles in both directions. Reading maps each
 * member of a JSON object to a typed Bundle entry: booleans, strings, integers that fit a long,
 * other numbers as doubles, and nested objects as nested Bundles. Arrays become one typed array
 * chosen by first scanning their elements, and arrays that mix incompatible kinds are left out.
 * Writing reverses this for primitives, strings, nested Bundles, primitive and string arrays,
 * lists, and arrays or sparse arrays of Bundles, and skips other values. Nested values pass back
 * through the Gson context with the same Type.
 */
package ru.priravik.update;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import ru.priravik.ipc.Logger;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BundleJsonAdapter implements JsonDeserializer<Bundle>, JsonSerializer<Bundle> {

    /**
     * Kinds an array can settle on while its elements are scanned. NUMBER marks integers short
     * enough to fit any numeric array and can later become LONG or DOUBLE, LONG marks longer
     * integers that must stay exact, and OBJECT means the elements are nested Bundles. NUMBER and
     * LONG both end up as a long array.
     */
    public static enum ValueType {

        BOOLEAN,
        NUMBER,
        LONG,
        DOUBLE,
        OBJECT,
        STRING
    }

    /**
     * Matches an optional sign followed only by digits, such as "42" or "-7", but not "1.5" or
     * "1e3", so a number written as 5.0 is kept as a double.
     */
    private static final Pattern INTEGER_PATTERN = Pattern.compile("^[+-]?\\d\\d*$");

    private static boolean isJsonNull(JsonElement element){
        return element == null || element.isJsonNull();
    }

    public Bundle parseBundle(final JsonElement json, Type type, JsonDeserializationContext context) {

        final Bundle result;

        // A missing or JSON null input gives a null Bundle rather than an exception.
        if (isJsonNull(json)) {

            result = null;

        } else if (json.isJsonObject()) {

            final JsonObject object = json.getAsJsonObject();

            // здесь не имеет значения вместительность Bundle так что тут быть и 16

            final Set<Map.Entry<String, JsonElement>> entrySet = object.entrySet();

            result = new Bundle(entrySet.size());

            for (Map.Entry<String, JsonElement> entry : entrySet) {

                final String key = entry.getKey();

                final JsonElement value = entry.getValue();

                if (isJsonNull(value)) {

                    // A JSON null is kept as a null String entry so the key survives, and
                    // serialize writes it back as JSON null.
                    result.putString(key, null);

                } else if (value.isJsonPrimitive()) {     // примитив

                    final JsonPrimitive primitive = value.getAsJsonPrimitive();

                    if (primitive.isBoolean()) {

                        result.putBoolean(key, primitive.getAsBoolean());

                    } else {

                        final String string = primitive.getAsString();

                        if (primitive.isNumber()) {

                            final Matcher matcher = INTEGER_PATTERN.matcher(string);

                            // Both checks are needed. The pattern rejects fractions and exponents,
                            // and a bitLength below 64 keeps the value within long range. So
                            // 9223372036854775807 and -9223372036854775808 become longs, while
                            // 9223372036854775808 falls through to a double.
                            if (matcher.find() && primitive.getAsBigInteger().bitLength() < 64) {

                                result.putLong(key, primitive.getAsLong());

                            } else {

                                result.putDouble(key, primitive.getAsDouble());
                            }

                        } else {
                            // строка
                            result.putString(key, string);
                        }
                    }

                } else if (value.isJsonArray()) { // массив

                    final JsonArray array = value.getAsJsonArray();

                    final int size = array.size();

                    // First pass: pick one element kind for the whole array, or set canParse to
                    // false. Nulls are skipped here and filled with defaults in the second pass.
                    ValueType arrayType = null;
                    boolean canParse = true;

                    for (int i = 0; i < size; ++i) {

                        final JsonElement element = array.get(i);

                        if (isJsonNull(element)) {

                            // ничего не меняем
                            continue;

                        } else if (element.isJsonPrimitive()) {

                            // Once an object has been seen, any primitive ends the scan; the
                            // reverse order is caught in the object branch below.
                            if (arrayType == ValueType.OBJECT) {

                                // возможно, массив с примитивами и вложенными объектами, пропускаем

                                canParse = false;
                                break;
                            }

                            final JsonPrimitive primitive = element.getAsJsonPrimitive();

                            if (primitive.isString()) {        // строка

                                if (arrayType == null || arrayType == ValueType.STRING) {

                                    arrayType = ValueType.STRING;

                                } else {

                                    // возможно, массив с примитивами разных типов, пропускаем

                                    canParse = false;
                                    break;
                                }

                            } else if (primitive.isBoolean()) { // boolean

                                if (arrayType == null || arrayType == ValueType.BOOLEAN) {

                                    arrayType = ValueType.BOOLEAN;

                                } else {

                                    // возможно, массив с примитивами разных типов, пропускаем

                                    canParse = false;
                                    break;
                                }

                            } else if (primitive.isNumber()) { // число

                                final String string = primitive.getAsString();

                                final Matcher matcher = INTEGER_PATTERN.matcher(string);

                                if (matcher.find() && primitive.getAsBigInteger().bitLength() < 64) {

                                    // Integer text longer than 16 characters, such as
                                    // 12345678901234567, may not be exact as a double, so it
                                    // forces LONG and cannot share an array with fractions. Zero
                                    // and shorter integers go to the branches below.
                                    if (primitive.getAsLong() != 0 && string.length() > 16) {

                                        if (arrayType == null || arrayType == ValueType.LONG || arrayType == ValueType.NUMBER) {

                                            arrayType = ValueType.LONG;

                                        } else {

                                            // возможно, массив с примитивами разных типов, пропускаем

                                            canParse = false;
                                            break;
                                        }

                                   } else if (arrayType == null) {

                                        // A short integer sets NUMBER only when nothing is chosen
                                        // yet. After that it leaves the current kind unchanged
                                        // unless that kind is BOOLEAN, so [2.5, 1] stays DOUBLE.
                                        arrayType = ValueType.NUMBER;

                                    } else if (arrayType == ValueType.BOOLEAN) {

                                        // возможно, массив с примитивами разных типов, пропускаем

                                        canParse = false;
                                        break;
                                    }

                                } else {

                                    // [1, 2.5] turns NUMBER into DOUBLE, while [12345678901234567,
                                    // 2.5] fails because LONG cannot widen to DOUBLE.
                                    if (arrayType == null || arrayType == ValueType.DOUBLE || arrayType == ValueType.NUMBER) {

                                        arrayType = ValueType.DOUBLE;

                                    } else {

                                        // возможно, массив с примитивами разных типов, пропускаем

                                        canParse = false;
                                        break;
                                    }
                                }

                            } else {

                                Logger.info(null, "unknown json array element type: " + value.getClass().getName());

                                canParse = false;
                                break;
                            }

                        } else if (element.isJsonArray()) {

                            // вложенный массив, вряд ли такое прокатит
                            canParse = false;
                            break;

                        } else if (element.isJsonObject()) {

                            if (arrayType == null || arrayType == ValueType.OBJECT) {

                                arrayType = ValueType.OBJECT;

                            } else {

                                // возможно, массив с примитивами разных типов, пропускаем

                                canParse = false;
                                break;
                            }
                        }
                    }

                    // A key whose array cannot be typed is skipped, so it is absent from the
                    // result rather than stored as null.
                    if (!canParse) {

                        continue;
                    }

                    // Empty arrays and arrays of only nulls also land here: [] gives an empty
                    // Bundle array and [null, null] gives a Bundle array of two nulls.
                    if (size == 0 || arrayType == null || arrayType == ValueType.OBJECT) {

                        // по умолчанию

                        final Bundle[] array2 = new Bundle[size];

                        for (int i = 0; i < size; ++i) {

                            final JsonElement element = array.get(i);

                            if (isJsonNull(element)) {

                                array2[i] = null;

                            } else {


                                // Each object element goes back to the context with the same Type
                                // this call received, and the result is stored as a Bundle.
                                array2[i] = context.deserialize(element, type);
                            }
                        }

                        result.putParcelableArray(key, array2);

                    } else if (arrayType == ValueType.BOOLEAN) {

                        final boolean[] array2 = new boolean[size];

                        for (int i = 0; i < size; ++i) {

                            final JsonElement element = array.get(i);

                            if (isJsonNull(element)) {

                                // Nulls take the primitive default, false here and 0 in the
                                // numeric arrays, so [true, null] gives {true, false}.
                                array2[i] = false;

                            } else {

                                array2[i] = element.getAsBoolean();
                            }
                        }

                        result.putBooleanArray(key, array2);

                    } else if (arrayType == ValueType.DOUBLE) {

                        final double[] array2 = new double[size];

                        for (int i = 0; i < size; ++i) {

                            final JsonElement element = array.get(i);

                            if (isJsonNull(element)) {

                                array2[i] = 0;

                            } else {


                                array2[i] = element.getAsDouble();
                            }
                        }

                        result.putDoubleArray(key, array2);

                    } else if (arrayType == ValueType.LONG || arrayType == ValueType.NUMBER) {

                        // Both NUMBER and LONG arrays end here, so [1, null, 3] gives {1, 0, 3}.
                        final long[] array2 = new long[size];

                        for (int i = 0; i < size; ++i) {

                            final JsonElement element = array.get(i);

                            if (isJsonNull(element)) {

                                array2[i] = 0L;

                            } else {


                                array2[i] = element.getAsLong();
                            }
                        }

                        result.putLongArray(key, array2);

                    } else if (arrayType == ValueType.STRING) {

                        final String[] array2 = new String[size];

                        for (int i = 0; i < size; ++i) {

                            final JsonElement element = array.get(i);

                            if (isJsonNull(element)) {

                                array2[i] = null;

                            } else {


                                array2[i] = element.getAsString();
                            }
                        }

                        result.putStringArray(key, array2);
                    }

                } else if (value.isJsonObject()) { // объект

                    // A nested object becomes a nested Bundle under the same key.
                    result.putBundle(key, context.deserialize(value, type));

                } else {

                    Logger.info(null, "unknown json element type: " + value.getClass().getName());
                }
            }

        } else if (json.isJsonPrimitive()) {

            // Only a JSON object can become a Bundle; top-level primitives and arrays are rejected
            // with JsonParseException.
            throw new JsonParseException("can not convert json primitive `" + json.getAsString() + "` to Bundle");


       } else if (json.isJsonArray()) {

            throw new JsonParseException("can not convert json array `" + json.getAsString() + "` to Bundle");

        } else {

            throw new JsonParseException("unknown json element type: " + json.getClass().getName() + ": `" + json.getAsString() + "`");
        }

        return result;
    }

    /**
     * A null bundle maps to JsonNull.INSTANCE. Values of any type not listed below are left out silently.
     */
    public JsonElement serialize(Bundle bundle, Type type, JsonSerializationContext context){

        final JsonElement result;

        if (bundle == null) {

            result = JsonNull.INSTANCE;

        } else {

            JsonObject object = new JsonObject();

            for (final String key : bundle.keySet()) {

                if (key == null) continue;

                final Object primitive = bundle.get(key);

                if (primitive == null) {

                    // Null values are written as JsonNull.INSTANCE, so the key stays present.
                    object.add(key, JsonNull.INSTANCE);

                } else if (primitive instanceof Boolean) {

                    object.addProperty(key, (Boolean) primitive);

                } else if (primitive instanceof Number) {

                    // Every Number subclass becomes a JSON number, so after a round trip through
                    // parseBundle an int 3 comes back as the long 3 and a float 1.5 as a double.
                    object.addProperty(key, (Number) primitive);

                } else if (primitive instanceof Character) {

                    // A char is written as a one-character string and reads back as a String.
                    object.addProperty(key, (Character) primitive);

                } else if (primitive instanceof String) {

                    object.addProperty(key, (String) primitive);

                } else if (primitive instanceof CharSequence) {

                    // Other CharSequence values keep only their text.
                    object.addProperty(key, primitive.toString());

                } else if (primitive instanceof Bundle) {

                    object.add(key, context.serialize(primitive, type));


                } else if (primitive instanceof boolean[]) {

                    // Primitive arrays become JSON arrays. When read back, an int[] {1, 2} comes
                    // back as a long[] and a float[] as a double[].
                    object.add(key, context.serialize(primitive, boolean[].class));


                } else if (primitive instanceof byte[]) {

                    object.add(key, context.serialize(primitive, byte[].class));


                } else if (primitive instanceof char[]) {

                    object.add(key, context.serialize(primitive, char[].class));


                } else if (primitive instanceof double[]) {

                    object.add(key, context.serialize(primitive, double[].class));


                } else if (primitive instanceof float[]) {

                    object.add(key, context.serialize(primitive, float[].class));


                } else if (primitive instanceof int[]) {

                    object.add(key, context.serialize(primitive, int[].class));


                } else if (primitive instanceof long[]) {

                    object.add(key, context.serialize(primitive, long[].class));


                } else if (primitive instanceof short[]) {

                    object.add(key, context.serialize(primitive, short[].class));


                } else if (primitive instanceof String[]) {

                    // String[] must be tested before CharSequence[], because Java arrays are
                    // covariant and a String[] also passes the CharSequence[] check.
                    object.add(key, context.serialize(primitive, String[].class));


                } else if (primitive instanceof CharSequence[]) {

                    object.add(key, context.serialize(primitive, CharSequence[].class));


                } else if (primitive instanceof Parcelable[]) {

                    final JsonArray array = new JsonArray();

                    boolean ok = true;

                    // A null element also fails the instanceof test, so one null or one non-Bundle
                    // Parcelable drops the whole key.
                    for (final Parcelable parcelable : (Parcelable[]) primitive) {

                        if (parcelable instanceof Bundle) {

                            array.add(context.serialize(parcelable, type));


                        } else {

                            ok = false;
                            break;
                        }
                    }

                    if (ok) {

                        object.add(key, array);
                    }

                } else if (primitive instanceof List) {

                    final JsonArray array = new JsonArray();

                    for (final Object item : (List) primitive) {

                        // Each item is serialized by the context by its runtime class.
                        array.add(context.serialize(item));

                    }

                    object.add(key, array);

                } else if (primitive instanceof SparseArray) {

                    final JsonObject object2 = new JsonObject();

                    final SparseArray sparse = (SparseArray) primitive;

                    boolean ok = true;

                    for (int i = 0, size = sparse.size(); i < size; ++i) {

                        // Keys become decimal strings, for example 7 gives "7" and -3 gives "-3".
                        // Null items are written as JsonNull.INSTANCE, and any item that is not a Bundle drops
                        // the whole key.
                        final int k = sparse.keyAt(i);

                        final Object item = sparse.get(k);

                        if (item == null) {

                            object2.add(String.valueOf(k), JsonNull.INSTANCE);


                        } else if (item instanceof Bundle) {

                            object2.add(String.valueOf(k), context.serialize(item, type));


                        } else {

                            ok = false;
                            break;
                        }
                    }

                    if (ok) {

                        object.add(key, object2);
                    }
                }
            }

            result = object;
        }

        return result;
    }

    @Override
    public Bundle deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException{

        // Gson calls this method, and it only forwards to parseBundle.
        return parseBundle(json, type, context);
    }
}
