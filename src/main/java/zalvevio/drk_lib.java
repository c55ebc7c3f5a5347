/*
 * Static helpers for Java routines that run inside a database. They read the first value of a
 * query over the calling statement's connection, convert objects to and from Java serialization
 * bytes, read hardware identity from Linux sysfs, format the current time, and count days between
 * formatted dates. They share no state; getBytes builds on get.
 */
package zalvevio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class drk_lib {

    public static String dated(String pattern)
    {
        return new java.text.SimpleDateFormat(pattern).format(new java.util.Date());
    }

    public static byte[] serialize(Object o) throws Exception
    {
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        ObjectOutputStream out=new ObjectOutputStream(bos);
        out.writeObject(o);
        // Closing before toByteArray flushes the stream's buffered data, so the array holds the
        // whole object.
        out.close();
        return bos.toByteArray();
    }

    public static Object deserialize(byte[] b) throws Exception
    {
        ObjectInputStream in=new ObjectInputStream(new ByteArrayInputStream(b));
        return in.readObject();
    }

    /**
     * The BLOB in the first column of the first row, or null when there is no row.
     */
    public static byte[] getBytes(String query) throws Exception
    {
        // A first column that is not a BLOB makes this cast throw ClassCastException; a null from
        // get, from no row or a failed query, passes through as null.
        java.sql.Blob b=(java.sql.Blob)get(query);
        // Blob positions start at 1, and the length is cast to int.
        return b==null?null:b.getBytes(1, (int)b.length());
    }

    /**
     * The first column of the first row, or null when there is no row or the query fails.
     */
    public static Object get(String query)
    {
        try {
            // jdbc:default:connection is the connection of the SQL statement that invoked the
            // routine, so this works only when called from SQL.
            Connection connection=DriverManager.getConnection("jdbc:default:connection");
            ResultSet rs=connection.createStatement().executeQuery(query);
            if(rs.next())
            {
                return rs.getObject(1);
            }
        } catch (Exception  e) {
            // Any failure is printed and falls through to null, which looks the same as an empty
            // result.
            e.printStackTrace();
        }
        return null;
    }

    /** The board serial number, where Linux keeps it. */
    public static String boardSerial() throws Exception
    {
        // The text comes back untrimmed; a missing or unreadable file throws.
        return Files.readString(Paths.get("/sys/class/dmi/id/board_serial"));
    }

    /** The model name, where Linux keeps it. */
    public static String modelName() throws Exception
    {
        return Files.readString(Paths.get("/sys/class/dmi/id/product_name"));
    }

    /**
     * Whole days from the first date to the second, negative when the second is earlier.
     */
    public static int daysBetween(String from,String to,String pattern)
    {
        DateTimeFormatter f=DateTimeFormatter.ofPattern(pattern);
        // Both strings must match the pattern, or parse throws DateTimeParseException; from the
        // 10th to the 15th of one month gives 5, and the reverse gives -5.
        return (int)ChronoUnit.DAYS.between(LocalDate.parse(from, f), LocalDate.parse(to, f));
    }
}
