/*
 * Keeps a program's registration and trial record as a serialized Properties blob in the REG_TABLE
 * row with ID 'data1', using the default JDBC connection. initializeDB_Reg_Info_Now does nothing
 * once isInit finds a 'DRK' marker in SETTINGS. Otherwise it creates the table, stores the
 * first-run date, time, serial and a 30-day trial, and writes that marker. get_reg_val and
 * set_reg_val read, and for set_reg_val rewrite, the whole blob for each key.
 * getRegisterationStatus turns the stored expiry date or the remaining trial days into a status
 * code.
 */
package zalvevio;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

public class DRK {
  
 public static int version=1;
  private static java.util.Properties regInfo=new java.util.Properties();
     /**
      * Stays -1 until getRegisterationStatus sets 1 (for ever) or 2 (registered); trial and
      * expired results leave it unchanged, and GE returns it.
      */
     static int regType=-1;
     
    public static int getRegClassVersion()
     {
         return  version;
     }
    
  public static int GE()
  {
      return regType;
  }
     
  public static  void initializeDB_Reg_Info_Now(String softwareName)  {
  // Skipping setup once the marker exists keeps the stored first-run date, so the trial count does
  // not restart.
  if(isInit())
  {
      return;
  }
  // Errors are swallowed there, so an existing table just makes the CREATE fail quietly.
  createRegTable();
  try {
      java.util.Properties pr=new java.util.Properties();
              pr.setProperty("cdate", drk_lib.dated("dd-MM-yyyy"));
              pr.setProperty("ctime", drk_lib.dated("hh:mm:ss"));
              // The serial is the current time in milliseconds, as text.
              pr.setProperty("sn",(System.currentTimeMillis())+"");
              pr.setProperty("softwarename", softwareName);
              pr.setProperty("trail", "30");
              setBytes("INSERT INTO REG_TABLE (ID,DATA) VALUES ('data1',?)", drk_lib.serialize(pr));
             // The marker row written here is what isInit counts; if this insert fails, the next
             // call runs the whole setup again.
             updateSettingsTable();
              set_reg_val(softwareName, softwareName);
             
      } catch (Exception e) {
          e.printStackTrace();
      }
  }
 
   private static  void createRegTable() {
  
       try {
 
        Connection connection=DriverManager.getConnection("jdbc:default:connection");
           Statement stmt=connection.createStatement();
           
           // The BLOB column holds the serialized Properties, up to 1000000 bytes.
           String query="CREATE TABLE REG_TABLE (ID VARCHAR(50),DATA BLOB(1000000))";
           stmt.execute(query);
      
      } catch (Exception  e) {
          
          
      }
       
  }
   
  private static void updateSettingsTable()
  {
        try {
            Connection connection=DriverManager.getConnection("jdbc:default:connection");
           Statement stmt=connection.createStatement();
           
           String query="INSERT INTO SETTINGS(SECTION,NAME,VALUE) VALUES ('DRK','DRK','DRK')";
           stmt.execute(query);
          
        } catch (Exception  e) {
          
          
      }
  }
  /**
   * Binds b as the statement's single parameter; returns true on success, or false after printing
   * the error.
   */
  public static boolean setBytes(String query,byte[] b)
    {
        try {
            Connection connection=DriverManager.getConnection("jdbc:default:connection");
           PreparedStatement ps=connection.prepareStatement(query);
           ps.setBytes(1,b );
           
           ps.execute();
           connection.close();
           return true;
          
        } catch (Exception  e) {
          e.printStackTrace();
          
      }
        return false;
    }
  
  static  boolean isInit() {
   
      try {
 
        Connection connection=DriverManager.getConnection("jdbc:default:connection");
           PreparedStatement ps=null;
           // LIKE without wildcards matches only the exact section 'DRK'; a count above zero means
           // set up, and any error counts as not set up.
           ps=connection.prepareStatement("SELECT COUNT(VALUE) FROM SETTINGS WHERE SECTION LIKE 'DRK'");
          
               ResultSet rs=null;
                   rs=ps.executeQuery();
           if(rs.next())
           {
               int nValue1=rs.getInt(1);
               if(nValue1>0)
               {
                   return true;
               }
           }
      } catch (Exception  e) {
          
          
      }
      return false;
   
  }
  public static String get_reg_val(String key) throws Exception
    {
         // Keys are lower-cased the same way set_reg_val stores them, so "REG_TILL" finds
         // "reg_till".
         key=key.toLowerCase();
  
        // The literal string "null" comes back when the row or the key is missing, and callers
        // compare against that string.
        String tr="null";
        java.util.Properties pr=null;
       byte[] b=drk_lib.getBytes("SELECT DATA FROM REG_TABLE WHERE ID like 'data1'");
       if(b!=null)
       {
           pr=(java.util.Properties)drk_lib.deserialize(b);
             Object v=pr.get(key);
       if(v!=null)
       {
           tr=v+"";
       }
       else
       {
           tr="null";
       }
       }  
        return  tr;
       
    }
  
  
  
  public static void register_the_database(String data) throws Exception 
  {
      
              // For "successful,aequal1nextvaluebequal2" the prefix is removed, the rest splits
              // into "aequal1" and "bequal2", and each pair gives a=1 and b=2; a chunk without
              // "equal" makes sv[1] throw.
              String str=data.replaceAll("successful,", "");
             
              String[] v=str.split("nextvalue");
              for (int i = 0; i < v.length; i++) {
                  
                String[] sv=v[i].split("equal");
               // set_reg_val adds only new keys, so a repeated key keeps its old value unless the
               // new value ends in "ow".
               set_reg_val(sv[0], sv[1]);
              }
               set_reg_val("rdate", drk_lib.dated("dd-MM-yyyy"));
              set_reg_val("alertBeforeDays", "10");
              set_reg_val("hardware",get_hardware());
              // Concatenating with "" turns a null lookup into the string "null".
              set_reg_val("companyTitle",drk_lib.get("SELECT VALUE FROM COMPANYINFO WHERE K='Company Title'")+"");
              set_reg_val("companyaddress",drk_lib.get("SELECT VALUE FROM COMPANYINFO WHERE K='Address'")+"");
              set_reg_val("phone",drk_lib.get("SELECT VALUE FROM COMPANYINFO WHERE K='Phone'")+"");
                
      
  }   
    public static Object getPropertyObjectBytes() throws Exception
    {
      return drk_lib.getBytes("SELECT DATA FROM REG_TABLE WHERE ID like 'data1'");
      }
  public static String get_hardware()
  {
       try { 
            // A board serial gives "board" plus the serial; otherwise a model name gives "model"
            // plus the name; otherwise, or on any exception, the fixed message is returned.
            String board=drk_lib.boardSerial().trim();
            if(board.isEmpty())
            {
                String model=drk_lib.modelName().trim();
                if(model.isEmpty())
                {
                  return "No Hardware no available";
                }
                else
                {
                return "model"+model;
                 }
            }
            else
            {
             return "board"+board;
            }
       
        } catch (Exception e) {
            
        }
       return "No Hardware no available";
        }
 
    public static int getRegisterationStatus() throws Exception
    {    
         String regTill=get_reg_val("REG_TILL");
         String currentDate=drk_lib.dated("dd-MM-yyyy");

         // Codes: 1 for ever, 2 registered, 0 trial, -1 expired; the trial is checked only when no
         // reg_till is stored.
         if(!regTill.equalsIgnoreCase("null"))
         {
          if(regTill.equalsIgnoreCase("for ever"))
          {   
              regType=1;
              return 1;//forever Mode
          }
          // A difference of zero or more counts as still registered.
          int dif=drk_lib.daysBetween(currentDate,regTill,"dd-MM-yyyy");
          if(dif>=0)
          {
              regType=2;
              return 2;//registered;
          }
          else
          {
              
              return -1;//expired
          }
         }
         
         
         int trail=get_remaining_trail_days();
         if(trail>=0)
         {
             return 0;// Trail;
         }
         else
         {
             return -1;//expired;
         }
         
    }
    public static void set_reg_val(String key,String val) throws Exception
    {
         key=key.toLowerCase();
          // Values are lower-cased too, so stored text such as "for ever" is always lower-case.
          val=val.toLowerCase();
          java.util.Properties pr=null;
       byte[] b=drk_lib.getBytes("SELECT DATA FROM REG_TABLE WHERE ID='data1'");
      // With no row yet, an empty Properties is inserted first so the UPDATE below has a row to
      // change.
      if(b==null)
      {
        pr=new java.util.Properties();
        setBytes("INSERT INTO REG_TABLE (ID,DATA) VALUES ('data1',?)",drk_lib.serialize(pr));
      }
      else
      {
          pr=(java.util.Properties)drk_lib.deserialize(b);
      }
      // A new key is added and the whole blob is written back.
      if(pr.get(key)==null)
      {
          pr.setProperty(key, val);
           setBytes("UPDATE REG_TABLE SET DATA=? WHERE ID='data1'",drk_lib.serialize(pr));
      }
       else if(val.endsWith("ow"))
       {
           // an existing key is only overwritten when the value ends in "ow", which is stripped
           val=val.substring(0, val.length()-2);
           pr.setProperty(key, val);
           setBytes("UPDATE REG_TABLE SET DATA=? WHERE ID='data1'",drk_lib.serialize(pr)); 
       }
      
        
        
    }
    public static int get_remaining_trail_days() throws Exception
    {
        String cDate=get_reg_val("cdate");
        // No first-run date gives -1, which getRegisterationStatus treats as expired.
        if(cDate.equalsIgnoreCase("null"))
        {
            return -1;
        }
        String dated= drk_lib.dated("dd-MM-yyyy");
        int trail=-1;
        try {
            // A missing or unparsable trail value leaves -1.
            trail=Integer.parseInt(get_reg_val("trail"));
        } catch (Exception e) {
        }
        int dif=drk_lib.daysBetween(cDate, dated, "dd-MM-yyyy");
        
        // With a trail of 30 and a daysBetween result of 12, 18 days remain; a result of 31 gives
        // -1, which is expired.
        return  trail-dif;
         
    }
 
  
    public static int getRegStatus()
    {
        // Always returns 1, whatever is stored.
        return 1;
    }

}
