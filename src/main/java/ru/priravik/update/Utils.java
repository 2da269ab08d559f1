/*
 * Collects static helpers for the update code: recursive file deletion, argument checks, reading
 * Android Cursor rows into maps, quiet closing, Georgian-to-Latin transliteration on old platform
 * versions, lowercase hex encoding and a recursive debug dump. The dump path is the most
 * connected: dumpWithIndent picks a branch by runtime type, recurses into contained values with a
 * deeper indent, and uses getClassHierarchy, cursorToMap (which reads through readCursorValue) and
 * the Joiner overloads to render class names, cursor rows and primitive arrays. deleteFile and
 * deletePath call each other to walk a directory tree depth first. The file helpers, closeQuietly
 * and readCursorValue swallow or log exceptions, while requireNonEmpty throws.
 */
package ru.priravik.update;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Closeable;
import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.priravik.ipc.DialogUtils;
import ru.priravik.ipc.Logger;

/**
 * Every member shown is static and the class is abstract, so it is used through its name rather
 * than instantiated.
 */
public abstract class Utils extends DialogUtils
{
   /**
    * The Gson instance
    */
   public static final Gson gson = new GsonBuilder()
      .registerTypeAdapter(Bundle.class, new BundleJsonAdapter())
      .create();

   /**
    * Empties a directory but leaves the directory itself in place, deleting each child,
    * recursively for subdirectories, through deletePath. Any exception ends the work silently, so
    * a caller cannot tell whether everything was removed.
    */
   public static void deleteContents(File directory)
   {
      try
      {
         // File.list() gives null for a non-directory or unreadable path; whether the check below
         // or the catch block handles that, nothing gets deleted.
         String[] children = directory.list();
         if (!isEmpty(children))
         {
            String path = directory.getAbsolutePath();
            // Adds a separator only when the path lacks one, so "/data/cache" becomes
            // "/data/cache/" while "/" stays "/", and child paths never get a doubled separator.
            path += path.charAt(path.length() - 1) == File.separatorChar ? "" : File.separator;
            for (int i = 0; i < children.length; ++i) {
               // Stops at the first child that cannot be deleted; the remaining children are not
               // attempted.
               if (!deletePath(path + children[i])) {
                  break;
               }
            }
         }
      }
      catch (Throwable ignored)
      {
      }
   }

   /**
    * Deletes a file or a whole directory tree: children go first, each through deletePath, which
    * calls back into this method, so recursion depth follows the depth of the tree. Returns false
    * on any exception.
    */
   public static boolean deleteFile(File file)
   {
      try
      {
         String[] children = file.list();
         if (!isEmpty(children))
         {
            String path = file.getAbsolutePath();
            path += path.charAt(path.length() - 1) == File.separatorChar ? "" : File.separator;
            for (int i = 0; i < children.length; ++i) {
               if (!deletePath(path + children[i])) {
                  break;
               }
            }
         }

         // A second delete runs only if the first returns false, and the call still counts as
         // success when the file no longer exists, for example if it vanished between the calls. A
         // directory whose children were not all removed fails both deletes and yields false.
         return file.delete() || file.delete() || !file.exists();
      }
      catch (Throwable ignored)
      {
         return false;
      }
   }

   public static boolean deletePath(String path)
   {
      return deleteFile(new File(path));
   }

   /**
    * Throws for null or ""; with parameter url the message reads "url" is null or empty, with the
    * name in double quotes.
    */
   public static void requireNonEmpty(String string, String parameter)
   {
      if (TextUtils.isEmpty(string))
      {
         throw new InvalidParameterException('"' + parameter + "\" is null or empty");
      }
   }

   /**
    * Returns the column value boxed by the column's reported type: Long, Double, byte[], String,
    * or null for a NULL field. Any exception is logged and null is returned.
    */
   public static Object readCursorValue(Cursor c, int i)
   {
      Object result = null;

      try
      {
         // Cursor.getType exists only from Honeycomb on; older platforms fall back to reading
         // every non-null value as a String.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
         {
            switch (c.getType(i))
            {
               case Cursor.FIELD_TYPE_INTEGER:
                  result = c.getLong(i);
                  break;

               case Cursor.FIELD_TYPE_FLOAT:
                  result = c.getDouble(i);
                  break;

               case Cursor.FIELD_TYPE_NULL:
                  result = null;
                  break;

               case Cursor.FIELD_TYPE_BLOB:
                  result = c.getBlob(i);
                  break;

               // FIELD_TYPE_STRING and any unrecognised type land here and are read as text.
               default:
                  result = c.getString(i);
                  break;
            }
         }
         else
         {
            if (!c.isNull(i))
            {
               result = c.getString(i);
            }
         }
      }
      catch (Throwable e)
      {
         Logger.warn(null, "error: " + e);
      }

      return result;
   }

   public static Map<String, Object> cursorToMap(Cursor cursor)
   {
      return cursorToMap(cursor, false);
   }

   /**
    * Builds a column-name-to-value map for the row the cursor is currently on, without moving it.
    * Returns null for a null cursor or one positioned before the first or after the last row, so
    * callers must check for null.
    */
   public static Map<String, Object> cursorToMap(Cursor cursor, boolean lowerCase)
   {
      Map<String, Object> result = null;

      if (cursor != null && !cursor.isBeforeFirst() && !cursor.isAfterLast())
      {
         String[] columns = cursor.getColumnNames();
         result = new HashMap<String, Object>(columns.length);

         for (int i = 0; i < columns.length; ++i)
         {
            String col;

            if (lowerCase)
            {
               col = columns[i].toLowerCase();
            }
            else
            {
               col = columns[i];
            }

            // Keeps the first of duplicate column names; with lowerCase set, "ID" and "id" also
            // collide and only the earlier column's value is stored.
            if (!result.containsKey(col))
            {
               result.put(col, readCursorValue(cursor, i));
            }
         }
      }

      return result;
   }

   /**
    * Closes each non-null argument in order; a failing close is ignored and does not stop the
    * rest. A null array and null entries are skipped.
    */
   public static void closeQuietly(Closeable... streams)
   {
      if (streams != null)
      {
         for (int i = 0; i < streams.length; ++i)
         {
            try
            {
               if (streams[i] != null)
               {
                  streams[i].close();
               }
            }
            catch (Throwable ignored)
            {
            }
         }
      }
   }
   /**
    * Paired by index with georgianLetters: the Georgian letter at position i becomes the Latin
    * string at the same position, so the two arrays must stay aligned. Both hold 33 entries.
    */
   private static final String[] latinLetters = new String[]{"a", "b", "g", "d", "e", "v", "z", "t", "i", "k'", "l", "m",
      "n", "o", "p'", "zh", "r", "s", "t'", "u", "p", "k", "gh", "q", "sh", "ch", "ts", "dz", "ts'", "ch'", "kh", "j", "h"};
   private static final String[] georgianLetters = new String[]{"ა", "ბ", "გ", "დ", "ე", "ვ", "ზ", "თ", "ი", "კ", "ლ", "მ",
      "ნ", "ო", "პ", "ჟ", "რ", "ს", "ტ", "უ", "ფ", "ქ", "ღ", "ყ", "შ", "ჩ", "ც", "ძ", "წ", "ჭ", "ხ", "ჯ", "ჰ"};

   /**
    * Replaces every occurrence of the character what in target with the string with, scanning left
    * to right, and reports whether anything changed. For "აა", what "ა" and with "a": the match at
    * 0 gives "aა", the next search from 1 finds index 1, and the result is "aa".
    */
   private static boolean replaceAllIn(StringBuilder target, String what, String with)
   {
      boolean changed = false;
      int i = -1;

      // The search restarts one past the last match, so an inserted multi-character replacement is
      // scanned again; it cannot match as long as with never contains what, which holds for Latin
      // replacements of Georgian letters.
      while (i + 1 < target.length() && (i = target.indexOf(what, i + 1)) >= 0)
      {
         // Only one character is replaced, so what must be exactly one char long; each Georgian
         // letter in the table is a single char.
         target.replace(i, i + 1, with);

         if (!changed)
         {
            changed = true;
         }
      }

      return changed;
   }

   /**
    * Transliterates Georgian letters to Latin only on platforms older than Ice Cream Sandwich; on
    * newer ones, and for null or empty input, the argument is returned unchanged. The original
    * instance is also returned when no letter matched.
    */
   public static String transliterateGeorgian(String string)
   {
      if (!TextUtils.isEmpty(string))
      {
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
         {
            StringBuilder sb = new StringBuilder(string);
            // Bounds the loop by the shorter array so every index is valid in both.
            int depth = georgianLetters.length < latinLetters.length ? georgianLetters.length : latinLetters.length;
            boolean changed = false;

            // Order does not affect the output, since replacements are Latin and never match a
            // Georgian letter. For "ბა": index 1 turns it into "bა", then index 0 gives "ba".
            for (int i = depth - 1; i >= 0; --i)
            {
               if (replaceAllIn(sb, georgianLetters[i], latinLetters[i]) && !changed)
               {
                  changed = true;
               }
            }

            if (changed)
            {
               string = sb.toString();
            }
         }
      }

      return string;
   }

   /**
    * Lists class names from java.lang.Object down to the instance's own class; interfaces are not
    * included. An ArrayList gives java.lang.Object, java.util.AbstractCollection,
    * java.util.AbstractList, java.util.ArrayList. A null instance gives an empty list.
    */
   public static List<String> getClassHierarchy(Object instance)
   {
      List<String> result = new ArrayList<String>(0);

      if (instance != null)
      {
         Class clazz = instance.getClass();

         while (clazz != null)
         {
            // Inserting at the front while walking up the superclasses puts the root class first.
            result.add(0, clazz.getName());
            clazz = clazz.getSuperclass();
         }
      }

      return result;
   }

   /**
    * Writes two output bytes per input byte, high nibble first, so the result is twice as long;
    * hex must hold 16 digit symbols.
    */
   private static byte[] encodeBytes(byte[] value, byte[] hex)
   {
      byte[] result = new byte[value.length << 1];
      int b;

      for (int i = 0; i < value.length; ++i)
      {
         // Masking with 0xff undoes sign extension: byte -1 becomes 255 rather than -1, whose
         // unsigned shift would index far past the table. Then 255 >>> 4 = 15 and 255 & 0xf = 15,
         // giving "ff".
         b = (int)value[i] & 0xff;
         result[i << 1] = hex[b >>> 4];
         result[(i << 1) + 1] = hex[b & 0xf];
      }

      return result;
   }

   /**
    * Same layout as encodeBytes, but builds chars and returns a String.
    */
   private static String encodeHex(byte[] value, char[] hex)
   {
      char[] result = new char[value.length << 1];
      int b;

      for (int i = 0; i < value.length; ++i)
      {
         b = (int)value[i] & 0xff;
         result[i << 1] = hex[b >>> 4];
         result[(i << 1) + 1] = hex[b & 0xf];
      }

      return new String(result);
   }

   public static byte[] toHexBytes(byte[] value)
   {
      return encodeBytes(value, new byte[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'});
   }

   /**
    * Lowercase with no separators: {0x0A, 0x3F} gives "0a3f", and an empty array gives an empty
    * string. A null array throws NullPointerException.
    */
   public static String toHex(byte[] value)
   {
      return encodeHex(value, new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'});
   }

   public static String dump(Object value)
   {
      return dump(value, false);
   }

   /**
    * With fullClass, only the top-level value shows its full class chain; nested values always
    * show just their own class name.
    */
   public static String dump(Object value, boolean fullClass)
   {
      return dumpWithIndent(value, "", fullClass);
   }

   /**
    * Renders value as indented text, choosing a branch by runtime type in a fixed order: an object
    * that is both a Set and a List is shown as a Set, and Map is tested before every type except
    * String. Containers print a header with their element count, then each element recursively one
    * level deeper.
    */
   private static String dumpWithIndent(Object value, String baseIndent, boolean fullClass)
   {
      StringBuilder result = new StringBuilder();
      // Each nesting level adds four dots to the line prefix: top-level elements start with
      // "....", their children with "........".
      String indent = baseIndent + "....";

      try
      {
         if (value == null)
         {
            result.append("null");
         }
         else
         {
            String clazz = "-";

            try
            {
               // With fullClass and an empty baseIndent, a String value yields "java.lang.Object"
               // and "->java.lang.String" on two lines. If this throws, the placeholder "-" is
               // kept.
               clazz = fullClass ? baseIndent + Joiner.join("\n" + baseIndent + "->", getClassHierarchy(value)) : value.getClass().getName();
            }
            catch (Throwable ignored)
            {
            }

            if (value instanceof String)
            {
               String string = (String)value;

               result.append("String/");
               result.append(clazz);
               result.append(" (");
               result.append(string.length());
               result.append("): \"");
               // Continuation lines get the deeper indent, so in a top-level string holding a, a
               // newline and b, the b line starts with "....".
               result.append(string.replaceAll("\n", "\n" + indent));
               result.append('"');
            }
            else if (value instanceof Map)
            {
               Map map = (Map)value;
               Set<Map.Entry> entries = map.entrySet();

               result.append("Map/");
               result.append(clazz);
               result.append(" (");
               result.append(entries.size());
               result.append("):\n");
               result.append(baseIndent);
               result.append("{\n");

               for (Map.Entry entry : entries)
               {
                  result.append(indent);
                  result.append(entry.getKey());
                  result.append(": ");
                  result.append(dumpWithIndent(entry.getValue(), indent, false));
                  result.append('\n');
               }

               result.append(baseIndent);
               result.append('}');
            }
            else if (value instanceof SparseArray)
            {
               SparseArray sparseArray = (SparseArray)value;
               int size = sparseArray.size();

               result.append("SparseArray/");
               result.append(clazz);
               result.append(" (");
               result.append(size);
               result.append("):\n");
               result.append(baseIndent);
               result.append("{\n");

               for (int i = 0; i < size; ++i)
               {
                  result.append(indent);
                  result.append(sparseArray.keyAt(i));
                  result.append(": ");
                  result.append(dumpWithIndent(sparseArray.valueAt(i), indent, false));
                  result.append('\n');
               }

               result.append(baseIndent);
               result.append('}');
            }
            else if (value instanceof Set)
            {
               Set set = (Set)value;
               Object[] os = new Object[set.size()];

               // Elements are numbered in the set's iteration order.
               set.toArray(os);
               result.append("Set/");
               result.append(clazz);
               result.append(" (");
               result.append(os.length);
               result.append("):\n");
               result.append(baseIndent);

               result.append("{\n");
               for (int i = 0; i < os.length; ++i)
               {
                  result.append(indent);
                  result.append('[');
                  result.append(i);
                  result.append("]: ");
                  result.append(dumpWithIndent(os[i], indent, false));
                  result.append('\n');
               }

               result.append(baseIndent);
               result.append('}');
            }
            else if (value instanceof List)
            {
               List list = (List)value;

               result.append("List/");
               result.append(clazz);
               result.append(" (");
               int size = list.size();
               result.append(size);
               result.append("):\n");
               result.append(baseIndent);
               result.append("{\n");

               for (int i = 0; i < size; ++i)
               {
                  Object entry = list.get(i);

                  result.append(indent);
                  result.append('[');
                  result.append(i);
                  result.append("]: ");
                  result.append(dumpWithIndent(entry, indent, false));
                  result.append('\n');
               }

               result.append(baseIndent);
               result.append('}');
            }
            else if (value instanceof Cursor)
            {
               Cursor cursor = (Cursor)value;

               result.append("Cursor/");
               result.append(clazz);
               result.append(" (");
               result.append(cursor.getCount());
               result.append("):\n");
               result.append(baseIndent);

               result.append("{\n");

               result.append(indent);
               result.append("columns: ");
               // getColumnNames returns String[], so this recurses into the Object[] branch.
               result.append(dumpWithIndent(cursor.getColumnNames(), indent, false));

               // Both flags are tested separately, so both lines print when the cursor reports
               // both; a row is dumped only when neither holds, the same positions cursorToMap
               // accepts.
               boolean before = cursor.isBeforeFirst();
               boolean after = cursor.isAfterLast();

               if (before)
               {
                  result.append('\n');
                  result.append(indent);
                  result.append("Is before first");
               }

               if (after)
               {
                  result.append('\n');
                  result.append(indent);
                  result.append("Is after last");
               }

               if (!before && !after)
               {
                  result.append('\n');
                  result.append(indent);
                  result.append("current row: ");
                  // cursorToMap reads the current row without moving the cursor, so dumping leaves
                  // the caller's position as it was.
                  result.append(dumpWithIndent(cursorToMap(cursor), indent, false));
               }

               result.append('\n');
               result.append(baseIndent);
               result.append('}');
            }
            else if (value instanceof Object[])
            {
               Object[] os = (Object[])value;

               result.append("array/");
               result.append(clazz);
               result.append(" (");
               result.append(os.length);
               result.append("):\n");
               result.append(baseIndent);

               result.append("{\n");
               for (int i = 0; i < os.length; ++i)
               {
                  Object object = os[i];

                  result.append(indent);
                  result.append('[');
                  result.append(i);
                  result.append("]: ");
                  result.append(dumpWithIndent(object, indent, false));
                  result.append('\n');
               }

               result.append(baseIndent);
               result.append('}');
            }
            else if (value instanceof ContentValues)
            {
               ContentValues recognized = (ContentValues)value;
               int size = recognized.size();

               result.append("ContentValues/");
               result.append(clazz);
               result.append(" (");
               result.append(size);
               result.append("):\n");
               result.append(baseIndent);
               result.append("{\n");

               // Pairs come from valueSet(), keyed by column name; each value is dumped like any
               // other object.
               for (Map.Entry<String, Object> entry : recognized.valueSet())
               {
                  result.append(indent);
                  result.append('[');
                  result.append(entry.getKey());
                  result.append("]: ");
                  result.append(dumpWithIndent(entry.getValue(), indent, false));
                  result.append('\n');
               }

               result.append(baseIndent);
               result.append('}');
            }
            else if (value instanceof Bundle)
            {
               Bundle bundle = (Bundle)value;
               int size = bundle.size();

               result.append("Bundle/");
               result.append(clazz);
               result.append(" (");
               result.append(size);
               result.append("):\n");
               result.append(baseIndent);
               result.append("{\n");

               for (String key : bundle.keySet())
               {
                  result.append(indent);
                  result.append('[');
                  result.append(key);
                  result.append("]: ");
                  result.append(dumpWithIndent(bundle.get(key), indent, false));
                  result.append('\n');
               }


               result.append(baseIndent);
               result.append('}');
            }
            else if (value instanceof Pair)
            {
               Pair pair = (Pair)value;

               result.append("Pair");
               result.append(clazz);
               result.append(":\n");
               result.append(baseIndent);
               result.append("{\n");

               result.append(indent);
               result.append(dumpWithIndent(pair.first, indent, false));
               result.append('\n');

               result.append(indent);
               result.append(dumpWithIndent(pair.second, indent, false));
               result.append('\n');

               result.append(baseIndent);
               result.append('}');
            }
            else if (value instanceof Number)
            {
               result.append("Number/");
               result.append(clazz);
               result.append(": ");
               result.append(value);
            }
            else if (value instanceof Boolean)
            {
               result.append("Boolean/");
               result.append(clazz);
               result.append(": ");
               result.append(value);
            }
            else if (value instanceof boolean[])
            {
               // Primitive arrays print only their values joined by commas, with no class or
               // count: byte[]{1, -1} becomes byte[]: 1,-1, with bytes shown as signed decimals.
               result.append("boolean[]: ");
               result.append(Joiner.join(',', (boolean[])value));
            }
            else if (value instanceof byte[])
            {
               result.append("byte[]: ");
               result.append(Joiner.join(',', (byte[])value));
            }
            else if (value instanceof char[])
            {
               result.append("char[]: ");
               result.append(Joiner.join(',', (char[])value));
            }
            else if (value instanceof double[])
            {
               result.append("double[]: ");
               result.append(Joiner.join(',', (double[])value));
            }
            else if (value instanceof float[])
            {
               result.append("float[]: ");
               result.append(Joiner.join(',', (float[])value));
            }
            else if (value instanceof int[])
            {
               result.append("int[]: ");
               result.append(Joiner.join(',', (int[])value));
            }
            else if (value instanceof long[])
            {
               result.append("long[]: ");
               result.append(Joiner.join(',', (long[])value));
            }
            else if (value instanceof short[])
            {
               result.append("short[]: ");
               result.append(Joiner.join(',', (short[])value));
            }
            else
            {
               // Any other type falls back to its class name and toString().
               result.append(clazz);
               result.append(": ");
               result.append(value.toString());
            }
         }
      }
      catch (Throwable e)
      {
         // The exception text is appended after any partial output already written, so the result
         // can end in the middle of a structure.
         result.append("dump exception: ");
         result.append(e);
      }

      return result.toString();
   }

   /**
    * Class for joining values of arrays into a string
    */
   public abstract static class Joiner
   {
      public static <U> String join(U separator, byte[]... values)
      {
         StringBuilder sb = new StringBuilder();
         // A single flag spans all the arrays, so the separator also goes between elements across
         // array boundaries but never leads the result.
         boolean first = true;

         for (int i = 0; i < values.length; ++i)
         {
            if (values[i] != null)
            {
               for (int j = 0; j < values[i].length; ++j)
               {
                  if (first)
                  {
                     first = false;
                  }
                  else
                  {
                     // separator is appended through its string form, so a char ',' and a String
                     // ", " both work.
                     sb.append(separator);
                  }

                  sb.append(values[i][j]);
               }
            }
         }

         return sb.toString();
      }

      public static <U> String join(U separator, char[]... values)
      {
         StringBuilder sb = new StringBuilder();
         boolean first = true;

         for (int i = 0; i < values.length; ++i)
         {
            if (values[i] != null)
            {
               for (int j = 0; j < values[i].length; ++j)
               {
                  if (first)
                  {
                     first = false;
                  }
                  else
                  {
                     sb.append(separator);
                  }

                  // Chars are appended as characters, not numbers: {'a', 'b'} gives "a,b".
                  sb.append(values[i][j]);
               }
            }
         }

         return sb.toString();
      }

      public static <U> String join(U separator, double[]... values)
      {
         StringBuilder sb = new StringBuilder();
         boolean first = true;

         for (int i = 0; i < values.length; ++i)
         {
            if (values[i] != null)
            {
               for (int j = 0; j < values[i].length; ++j)
               {
                  if (first)
                  {
                     first = false;
                  }
                  else
                  {
                     sb.append(separator);
                  }

                  // Doubles use Java's default text form, so 1 prints as 1.0.
                  sb.append(values[i][j]);
               }
            }
         }

         return sb.toString();
      }

      public static <U> String join(U separator, float[]... values)
      {
         StringBuilder sb = new StringBuilder();
         boolean first = true;

         for (int i = 0; i < values.length; ++i)
         {
            if (values[i] != null)
            {
               for (int j = 0; j < values[i].length; ++j)
               {
                  if (first)
                  {
                     first = false;
                  }
                  else
                  {
                     sb.append(separator);
                  }

                  sb.append(values[i][j]);
               }
            }
         }

         return sb.toString();
      }

      public static <U> String join(U separator, int[]... values)
      {
         StringBuilder sb = new StringBuilder();
         boolean first = true;

         for (int i = 0; i < values.length; ++i)
         {
            if (values[i] != null)
            {
               for (int j = 0; j < values[i].length; ++j)
               {
                  if (first)
                  {
                     first = false;
                  }
                  else
                  {
                     sb.append(separator);
                  }

                  sb.append(values[i][j]);
               }
            }
         }

         return sb.toString();
      }

      public static <U> String join(U separator, long[]... values)
      {
         StringBuilder sb = new StringBuilder();
         boolean first = true;

         for (int i = 0; i < values.length; ++i)
         {
            if (values[i] != null)
            {
               for (int j = 0; j < values[i].length; ++j)
               {
                  if (first)
                  {
                     first = false;
                  }
                  else
                  {
                     sb.append(separator);
                  }

                  sb.append(values[i][j]);
               }
            }
         }

         return sb.toString();
      }

      public static <U> String join(U separator, short[]... values)
      {
         StringBuilder sb = new StringBuilder();
         boolean first = true;

         for (int i = 0; i < values.length; ++i)
         {
            if (values[i] != null)
            {
               for (int j = 0; j < values[i].length; ++j)
               {
                  if (first)
                  {
                     first = false;
                  }
                  else
                  {
                     sb.append(separator);
                  }

                  sb.append(values[i][j]);
               }
            }
         }

         return sb.toString();
      }

      public static <U> String join(U separator, boolean[]... values)
      {
         StringBuilder sb = new StringBuilder();
         boolean first = true;

         for (int i = 0; i < values.length; ++i)
         {
            if (values[i] != null)
            {
               for (int j = 0; j < values[i].length; ++j)
               {
                  if (first)
                  {
                     first = false;
                  }
                  else
                  {
                     sb.append(separator);
                  }

                  sb.append(values[i][j]);
               }
            }
         }

         return sb.toString();
      }

      /**
       * Iterates each collection in its own order; a null element prints as "null", and an array
       * element prints its default toString rather than its contents.
       */
      public static <U> String join(U separator, Collection... values)
      {
         StringBuilder sb = new StringBuilder();
         boolean first = true;

         for (int i = 0; i < values.length; ++i)
         {
            if (values[i] != null)
            {
               for (Object object : values[i])
               {
                  if (first)
                  {
                     first = false;
                  }
                  else
                  {
                     sb.append(separator);
                  }

                  sb.append(object);
               }
            }
         }

         return sb.toString();
      }
   }
}
