/*
 * Exercises the registration rules through SQL. Keys match case-insensitively. Values are stored
 * lowercased and keep their first setting unless the new value ends in ow, which overwrites and is
 * dropped from what is stored. Dates use dd-MM-yyyy. Status reads -1, 0, 1 or 2. Every test starts
 * from an empty database, so no test depends on another's order.
 */
package zalvevio;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import org.apache.derby.tools.ij;
import org.junit.Before;
import org.junit.Test;

/** Each test installs the shipped script on a new in-memory Derby database and calls DRK through SQL. */
public class DRKTest {

    /**
     * The counter is static because JUnit makes a new instance per test, so each test opens a
     * database name not yet used in this JVM, where in-memory Derby databases outlive a single
     * test.
     */
    private static int dbs;
    private Connection conn;

    @Before
    public void install() throws Exception
    {
        conn=DriverManager.getConnection("jdbc:derby:memory:drk"+(dbs++)+";create=true");
        // runScript returns the count of failed statements, so 0 means the whole script installed;
        // its output is discarded.
        assertEquals(0, ij.runScript(conn, getClass().getResourceAsStream("/install.sql"), "UTF-8", java.io.OutputStream.nullOutputStream(), "UTF-8"));
    }

    private void call(String sql, String... values) throws SQLException
    {
        java.sql.PreparedStatement ps=conn.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            ps.setString(i+1, values[i]);
        }
        ps.execute();
    }

    private Object val(String expression) throws SQLException
    {
        // Derby's VALUES evaluates one expression without a table, and only the first column of
        // its single row is read.
        ResultSet rs=conn.createStatement().executeQuery("VALUES "+expression);
        rs.next();
        return rs.getObject(1);
    }

    private static String daysAgo(int days)
    {
        return LocalDate.now().minusDays(days).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }

    @Test
    public void setupIsDoneOnce() throws Exception
    {
        // Before setup there is no registration data, and status is -1.
        assertEquals(-1, val("getRegisterationStatus()"));
        call("CALL initializeDB_Reg_Info_Now('MyApp')");
        // The second setup is ignored, so softwarename keeps the first name. An unknown key reads
        // as the string null, not SQL NULL.
        call("CALL initializeDB_Reg_Info_Now('Other')");
        assertEquals("MyApp", val("get_reg_val('softwarename')"));
        assertEquals("30", val("get_reg_val('trail')"));
        assertEquals(daysAgo(0), val("get_reg_val('cdate')"));
        assertEquals("null", val("get_reg_val('other')"));
    }

    @Test
    public void statusFollowsRegTill() throws Exception
    {
        call("CALL initializeDB_Reg_Info_Now('MyApp')");
        // Right after setup the database is in trial, which is status 0.
        assertEquals(0, val("getRegisterationStatus()"));
        call("CALL set_reg_val('REG_TILL', ?)", daysAgo(0));
        assertEquals(2, val("getRegisterationStatus()"));
        assertEquals(2, val("GE()"));
        // The ow suffix lets this value replace the earlier reg_till; GE() matches the status each
        // time.
        call("CALL set_reg_val('reg_till', 'For Everow')");
        assertEquals(1, val("getRegisterationStatus()"));
        assertEquals(1, val("GE()"));
        // A reg_till of yesterday has passed, giving -1.
        call("CALL set_reg_val('reg_till', ?)", daysAgo(1)+"ow");
        assertEquals(-1, val("getRegisterationStatus()"));
    }

    @Test
    public void trialDaysCountFromInstallDate() throws Exception
    {
        call("CALL initializeDB_Reg_Info_Now('MyApp')");
        // Remaining days are trail minus the days since cdate: 30 - 0 = 30 at install.
        assertEquals(30, val("get_remaining_trail_days()"));
        call("CALL set_reg_val('cdate', ?)", daysAgo(30)+"ow");
        // At 30 days 0 remain, and it is still trial. At 31 days the count is -1, and a negative
        // count ends the trial.
        assertEquals(0, val("get_remaining_trail_days()"));
        assertEquals(0, val("getRegisterationStatus()"));
        call("CALL set_reg_val('cdate', ?)", daysAgo(31)+"ow");
        assertEquals(-1, val("get_remaining_trail_days()"));
        assertEquals(-1, val("getRegisterationStatus()"));
    }

    @Test
    public void registeringStoresTheResponseAndCompanyInfo() throws Exception
    {
        call("CALL initializeDB_Reg_Info_Now('MyApp')");
        // On registering, each company row's first column becomes a key, so Company Title becomes
        // companyTitle.
        call("INSERT INTO COMPANYINFO VALUES ('Company Title', 'ACME'), ('Phone', '555')");
        // The response is successful, followed by pairs split by nextvalue, and each key and value
        // is split by equal.
        call("CALL register_the_database('successful,reg_tillequal31-12-2099nextvaluenameequalBob')");
        assertEquals(2, val("getRegisterationStatus()"));
        assertEquals("bob", val("get_reg_val('name')"));
        assertEquals(daysAgo(0), val("get_reg_val('rdate')"));
        // Registering also stores rdate, a default alertBeforeDays and the lowercased hardware id.
        assertEquals("10", val("get_reg_val('alertBeforeDays')"));
        assertEquals(val("LOWER(get_hardware())"), val("get_reg_val('hardware')"));
        assertEquals("acme", val("get_reg_val('companyTitle')"));
        assertEquals("null", val("get_reg_val('companyaddress')"));
        assertEquals("555", val("get_reg_val('phone')"));
        // Without ow, the earlier reg_till stays.
        call("CALL register_the_database('successful,reg_tillequal01-01-2000')");
        assertEquals("31-12-2099", val("get_reg_val('reg_till')"));
        try {
            call("CALL register_the_database('successful,nameBob')");
            fail("a pair without equal is refused");
        } catch (SQLException e) {
        }
    }

    @Test
    public void valueKeepsFirstUnlessOw() throws Exception
    {
        call("CALL initializeDB_Reg_Info_Now('MyApp')");
        call("CALL set_reg_val('Color', 'Blue')");
        call("CALL set_reg_val('color', 'red')");
        // Blue is kept, lowercased, and red is dropped.
        assertEquals("blue", val("get_reg_val('COLOR')"));
        call("CALL set_reg_val('color', 'redow')");
        assertEquals("red", val("get_reg_val('color')"));
    }

    @Test
    public void hardwarePrefersBoardThenModel() throws Exception
    {
        String expected="No Hardware no available";
        try {
            String board=Files.readString(Paths.get("/sys/class/dmi/id/board_serial")).trim();
            String model=Files.readString(Paths.get("/sys/class/dmi/id/product_name")).trim();
            // A non-empty board serial wins over a model name, each prefixed by its source; any
            // read failure keeps the fallback text.
            expected=!board.isEmpty()?"board"+board:!model.isEmpty()?"model"+model:expected;
        } catch (Exception e) {
        }
        assertEquals(expected, val("get_hardware()"));
    }

    @Test
    public void rawDataIsTheStoredProperties() throws Exception
    {
        call("CALL initializeDB_Reg_Info_Now('MyApp')");
        byte[] b=(byte[])val("getPropertyObjectBytes()");
        Properties pr=(Properties)new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
        assertEquals("MyApp", pr.getProperty("softwarename"));
        // The lowercased software name is also stored as a key that maps to itself.
        assertEquals("myapp", pr.getProperty("myapp"));
    }

    @Test
    public void versionAndFixedStatus() throws Exception
    {
        assertEquals(1, val("getRegClassVersion()"));
        assertEquals(1, val("getRegStatus()"));
    }
}
