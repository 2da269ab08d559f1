package ru.priravik.update;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.a.i;
import com.google.a.j;
import com.google.a.k;
import com.google.a.l;
import com.google.a.n;
import com.google.a.o;
import com.google.a.p;
import com.google.a.q;
import com.google.a.r;
import com.google.a.s;

import ru.priravik.ipc.Logger;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts Bundles both ways: b builds a Bundle from an l, and a builds an l from a Bundle.
 */
public class BundleJsonAdapter implements k, s<Bundle> {

    /**
     * NUMBER marks an array that so far holds only integers of up to 16 characters; it can still
     * turn into LONG or DOUBLE.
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
     * An optional sign, then one or more digits, covering the whole string: "-7" matches, while
     * "4.2" and "1e3" do not.
     */
    private static final Pattern INTEGER_PATTERN = Pattern.compile("^[+-]?\\d\\d*$");

    /**
     * A Java null counts the same as an element for which k() holds.
     */
    private static boolean isJsonNull(l element){
        return element == null || element.k();
    }

    /**
     * Returns null for null-like input and throws p for any input outside the i() branch. Keys
     * that cannot be mapped are left out rather than failing the call.
     */
    public Bundle parseBundle(final l json, Type type, j context) {

        final Bundle result;

        if (isJsonNull(json)) {

            result = null;

        } else if (json.i()) {

            final o object = json.l();

            // здесь не имеет значения вместительность Bundle так что тут быть и 16

            final Set<Map.Entry<String, l>> entrySet = object.a();

            result = new Bundle(entrySet.size());

            for (Map.Entry<String, l> entry : entrySet) {

                final String key = entry.getKey();

                final l value = entry.getValue();

                if (isJsonNull(value)) {

                    // A null-like value is kept as a null String, so containsKey still returns
                    // true for it.
                    result.putString(key, null);

                } else if (value.j()) {     // примитив

                    final q primitive = value.n();

                    if (primitive.a()) {

                        result.putBoolean(key, primitive.g());

                    } else {

                        final String string = primitive.c();

                        if (primitive.p()) {

                            final Matcher matcher = INTEGER_PATTERN.matcher(string);

                            // "42" is stored with putLong, while "4.2" or "1e3" is stored with
                            // putDouble.
                            if (matcher.find()) {

                                result.putLong(key, primitive.e());

                            } else {

                                result.putDouble(key, primitive.d());
                            }

                        } else {
                            // строка
                            result.putString(key, string);
                        }
                    }

                } else if (value.h()) { // массив

                    final i array = value.m();

                    final int size = array.a();

                    // The first non-null element fixes the kind and later ones must agree, except
                    // that NUMBER may widen to LONG or DOUBLE. Null elements never set the kind.
                    ValueType arrayType = null;
                    boolean canParse = true;

                    for (int i = 0; i < size; ++i) {

                        final l element = array.a(i);

                        if (isJsonNull(element)) {

                            // ничего не меняем
                            continue;

                        } else if (element.j()) {

                            // Once an object has been seen, any later primitive rules the array
                            // out.
                            if (arrayType == ValueType.OBJECT) {

                                // возможно, массив с примитивами и вложенными объектами, пропускаем

                                canParse = false;
                                break;
                            }

                            final q primitive = element.n();

                            if (primitive.q()) {        // строка

                                if (arrayType == null || arrayType == ValueType.STRING) {

                                    arrayType = ValueType.STRING;

                                } else {

                                    // возможно, массив с примитивами разных типов, пропускаем

                                    canParse = false;
                                    break;
                                }

                            } else if (primitive.a()) { // boolean

                                if (arrayType == null || arrayType == ValueType.BOOLEAN) {

                                    arrayType = ValueType.BOOLEAN;

                                } else {

                                    // возможно, массив с примитивами разных типов, пропускаем

                                    canParse = false;
                                    break;
                                }

                            } else if (primitive.p()) { // число

                                final String string = primitive.c();

                                final Matcher matcher = INTEGER_PATTERN.matcher(string);

                                if (matcher.find()) {

                                    // Only nonzero integers longer than 16 characters force LONG.
                                    // A shorter integer sets NUMBER only if nothing has been seen
                                    // yet, so [1, 2.5] and [2.5, 1] both end as DOUBLE, and [1,
                                    // "a"] is rejected.
                                    if (primitive.e() != 0 && string.length() > 16) {

                                        if (arrayType == null || arrayType == ValueType.LONG || arrayType == ValueType.NUMBER) {

                                            arrayType = ValueType.LONG;

                                        } else {

                                            // возможно, массив с примитивами разных типов, пропускаем

                                            canParse = false;
                                            break;
                                        }

                                   } else if (arrayType == null) {

                                        arrayType = ValueType.NUMBER;
                                    }

                                } else {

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

                        } else if (element.h()) {

                            // вложенный массив, вряд ли такое прокатит
                            canParse = false;
                            break;

                        } else if (element.i()) {

                            if (arrayType == null || arrayType == ValueType.OBJECT) {

                                arrayType = ValueType.OBJECT;

                            } else {

                                // возможно, массив с примитивами разных типов, пропускаем

                                canParse = false;
                                break;
                            }
                        }
                    }

                    // A mixed or nested array leaves this key out of the Bundle entirely.
                    if (!canParse) {

                        continue;
                    }

                    // Empty and all-null arrays become a Bundle[] of the same length; for example,
                    // [null, null] gives two null slots.
                    if (size == 0 || arrayType == null || arrayType == ValueType.OBJECT) {

                        // по умолчанию

                        final Bundle[] array2 = new Bundle[size];

                        for (int i = 0; i < size; ++i) {

                            final l element = array.a(i);

                            if (isJsonNull(element)) {

                                array2[i] = null;

                            } else {


                                // Each element goes back through context.a with the same type, so
                                // objects inside arrays become nested Bundles.
                                array2[i] = context.a(element, type);
                            }
                        }

                        result.putParcelableArray(key, array2);

                    } else if (arrayType == ValueType.BOOLEAN) {

                        final boolean[] array2 = new boolean[size];

                        for (int i = 0; i < size; ++i) {

                            final l element = array.a(i);

                            // Nulls keep their index and take the type's default: false here, 0 in
                            // number arrays and null in string arrays.
                            if (isJsonNull(element)) {

                                array2[i] = false;

                            } else {

                                array2[i] = element.g();
                            }
                        }

                        result.putBooleanArray(key, array2);

                    } else if (arrayType == ValueType.DOUBLE) {

                        final double[] array2 = new double[size];

                        for (int i = 0; i < size; ++i) {

                            final l element = array.a(i);

                            if (isJsonNull(element)) {

                                array2[i] = 0;

                            } else {


                                array2[i] = element.d();
                            }
                        }

                        result.putDoubleArray(key, array2);

                    } else if (arrayType == ValueType.LONG || arrayType == ValueType.NUMBER) {

                        // NUMBER and LONG share long[]; once the kind is DOUBLE, the array never
                        // reaches this branch.
                        final long[] array2 = new long[size];

                        for (int i = 0; i < size; ++i) {

                            final l element = array.a(i);

                            if (isJsonNull(element)) {

                                array2[i] = 0L;

                            } else {


                                array2[i] = element.e();
                            }
                        }

                        result.putLongArray(key, array2);

                    } else if (arrayType == ValueType.STRING) {

                        final String[] array2 = new String[size];

                        for (int i = 0; i < size; ++i) {

                            final l element = array.a(i);

                            if (isJsonNull(element)) {

                                array2[i] = null;

                            } else {


                                array2[i] = element.c();
                            }
                        }

                        result.putStringArray(key, array2);
                    }

                } else if (value.i()) { // объект

                    // Nested objects are handed back to context.a with the same type.
                    result.putBundle(key, context.a(value, type));

                } else {

                    Logger.info(null, "unknown json element type: " + value.getClass().getName());
                }
            }

        } else if (json.j()) {

            // Only the i() form can become a Bundle; every other form throws p with the text from
            // c().
            throw new p("can not convert json primitive `" + json.c() + "` to Bundle");


       } else if (json.h()) {

            throw new p("can not convert json array `" + json.c() + "` to Bundle");

        } else {

            throw new p("unknown json element type: " + json.getClass().getName() + ": `" + json.c() + "`");
        }

        return result;
    }

    /**
     * A null bundle maps to n.a. Values of any type not listed below are left out silently.
     */
    public l a(Bundle bundle, Type type, r context){

        final l result;

        if (bundle == null) {

            result = n.a;

        } else {

            o object = new o();

            for (final String key : bundle.keySet()) {

                if (key == null) continue;

                final Object primitive = bundle.get(key);

                if (primitive == null) {

                    // Null values are written as n.a, so the key stays present.
                    object.a(key, n.a);

                } else if (primitive instanceof Boolean) {

                    object.a(key, (Boolean) primitive);

                } else if (primitive instanceof Number) {

                    object.a(key, (Number) primitive);

                } else if (primitive instanceof Character) {

                    object.a(key, (Character) primitive);

                } else if (primitive instanceof String) {

                    object.a(key, (String) primitive);

                } else if (primitive instanceof CharSequence) {

                    // String is tested first because every String is also a CharSequence; other
                    // CharSequences are reduced to their toString text.
                    object.a(key, primitive.toString());

                } else if (primitive instanceof Bundle) {

                    object.a(key, context.a(primitive, type));


                } else if (primitive instanceof boolean[]) {

                    object.a(key, context.a(primitive, boolean[].class));


                } else if (primitive instanceof byte[]) {

                    object.a(key, context.a(primitive, byte[].class));


                } else if (primitive instanceof char[]) {

                    object.a(key, context.a(primitive, char[].class));


                } else if (primitive instanceof double[]) {

                    object.a(key, context.a(primitive, double[].class));


                } else if (primitive instanceof float[]) {

                    object.a(key, context.a(primitive, float[].class));


                } else if (primitive instanceof int[]) {

                    object.a(key, context.a(primitive, int[].class));


                } else if (primitive instanceof long[]) {

                    object.a(key, context.a(primitive, long[].class));


                } else if (primitive instanceof short[]) {

                    object.a(key, context.a(primitive, short[].class));


                } else if (primitive instanceof String[]) {

                    // String[] must be tested before CharSequence[], because array covariance
                    // makes every String[] a CharSequence[] as well.
                    object.a(key, context.a(primitive, String[].class));


                } else if (primitive instanceof CharSequence[]) {

                    object.a(key, context.a(primitive, CharSequence[].class));


                } else if (primitive instanceof Parcelable[]) {

                    // Bundle[] also lands here. The key is written only if every element is a
                    // Bundle, so a null or any other Parcelable drops the whole key.
                    final i array = new i();

                    boolean ok = true;

                    for (final Parcelable parcelable : (Parcelable[]) primitive) {

                        if (parcelable instanceof Bundle) {

                            array.a(context.a(parcelable, type));


                        } else {

                            ok = false;
                            break;
                        }
                    }

                    if (ok) {

                        object.a(key, array);
                    }

                } else if (primitive instanceof List) {

                    final i array = new i();

                    for (final Object item : (List) primitive) {

                        array.a(context.a(item));

                    }

                    object.a(key, array);

                } else if (primitive instanceof SparseArray) {

                    final o object2 = new o();

                    final SparseArray sparse = (SparseArray) primitive;

                    boolean ok = true;

                    for (int i = 0, size = sparse.size(); i < size; ++i) {

                        // Keys become decimal strings, for example 7 gives "7" and -3 gives "-3".
                        // Null items are written as n.a, and any item that is not a Bundle drops
                        // the whole key.
                        final int k = sparse.keyAt(i);

                        final Object item = sparse.get(k);

                        if (item == null) {

                            object2.a(String.valueOf(k), n.a);


                        } else if (item instanceof Bundle) {

                            object2.a(String.valueOf(k), context.a(item, type));


                        } else {

                            ok = false;
                            break;
                        }
                    }

                    if (ok) {

                        object.a(key, object2);
                    }
                }
            }

            result = object;
        }

        return result;
    }

    @Override
    public Object b(l json, Type type, j context){

        return parseBundle(json, type, context);
    }
}
