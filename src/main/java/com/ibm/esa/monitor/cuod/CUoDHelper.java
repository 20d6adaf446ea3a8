package com.ibm.esa.monitor.cuod;

import com.ibm.esa.inventory.Inventory;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.impl.Copyright;
import com.ibm.esa.monitor.impl.Messages;
import com.ibm.esa.symptom.Symptom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;

/**
 * Turns a Symptom into an Inventory whose data is a temporary XML file holding the symptom's
 * description, resource, error code and properties.
 */
public class CUoDHelper {
    private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT_SHORT;

    /**
     * isIncluded compares against these labels exactly and case-sensitively, after trimming the
     * input.
     */
    private static String[] cuod_labels = { "COD_CHANGED", // (Capacity Upgrade on Demand)
            // Indicates an On/Off CUoD Activation Key has been
            // entered by the user.

            "COD_REPORTED" // (On/Off CUoD Report to initialize)
    // Indicates an On/Off CUoD Activation Key will
    // ask that a Utility CUoD report go out to IBM.
    };

    private static final String CUOD_TOP = "<cuod-data>";
    private static final String CUOD_TOP_END = "</cuod-data>";
    private static final String CUOD_TEXT = "<cuod-text>";
    private static final String CUOD_TEXT_END = "</cuod-text>";
    private static final String CUOD_IDENT = "<cuod-identifier>";
    private static final String CUOD_IDENT_END = "</cuod-identifier>";
    private static final String ERROR_CODE = "<error-code>";
    private static final String ERROR_CODE_END = "</error-code>";
    private static final String CUOD_DETAILS = "<cuod-details>";
    private static final String CUOD_DETAILS_END = "</cuod-details>";
    private static final String CUOD_RES = "<cuod-resource>";
    private static final String CUOD_RES_END = "</cuod-resource>";
    private static final String XML_PREAMBLE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final String CUOD_IDENT_DATA = "CUoDEvent";
    public static final Logger logger = Logger.getLogger( CUoDHelper.class
                    .getName() );
    static final long serialVersionUID = 10000L;

    /**
     * The logger is static, so every new instance resets the shared level to the LogFactory
     * setting.
     */
    public CUoDHelper() {
        logger.setLevel(LogFactory.getJavaLogLevel());
    }

    // Utility method.
    private static String format( Dictionary properties )
    {
      // Writes one "key=value\n" line per entry, in the Dictionary's enumeration order; null keys
      // are skipped and null values become empty, so {a=1, b=null} gives "a=1\nb=\n".
      StringBuffer retVal = new StringBuffer();
      for ( Enumeration en = properties.keys(); en.hasMoreElements(); ) {
        Object key = en.nextElement();
        if ( key == null ) continue;
        Object val = properties.get( key );
        if ( val == null ) val = "";
        retVal.append( ( key + "=" + val + "\n" ) );
      }
      return retVal.toString();
    }

    private static File createFile(Symptom s)
    {
      File retFile = null ;
      Writer out = null;
      try {
        // The file goes to the default temp directory with a "cuod" prefix and ".xml" suffix, and
        // nothing in this class deletes it.
        retFile = File.createTempFile( "cuod", ".xml" );
        out = new OutputStreamWriter(new FileOutputStream(retFile), "UTF-8");
        out.write(XML_PREAMBLE);
        out.write(CUOD_TOP);
        out.write(CUOD_IDENT);
        out.write(CUOD_IDENT_DATA);
        out.write(CUOD_IDENT_END);
        out.write(CUOD_TEXT);
        // Every field passes through normalize so markup characters in symptom data cannot break
        // the element structure.
        out.write( normalize(s.getDescription()) );
        out.write(CUOD_TEXT_END);
        String resource = s.getResourceName();
        // The resource element is left out entirely when there is no resource, while the other
        // elements are always written, empty if their value is null.
        if (resource != null) {
          out.write(CUOD_RES);
          out.write( normalize(resource) );
          out.write(CUOD_RES_END);
        }
        out.write(ERROR_CODE);
        out.write( normalize(s.getErrorCode()) );
        out.write(ERROR_CODE_END);
        out.write(CUOD_DETAILS);
        // The newlines from format are escaped as &#10; here, so the details stay one text node.
        out.write( normalize(format(s.getProperties())) );
        out.write(CUOD_DETAILS_END);
        out.write(CUOD_TOP_END);
        out.flush();
        out.close();
      } catch (IOException e) {
        // Failures are only logged, so the caller gets null if the file could not be created, or a
        // partly written file if a write failed.
        logger.log(Level.SEVERE, NLS.bind(Messages.cuod_failed_to_create_inv_file, e));
      } finally {
        // After a failed write the file is still closed; closing twice does nothing.
        try { if (out != null) out.close(); } catch (IOException e) {}
      }
      return retFile ;
    }



    /**
     * This sets up an inventory object.
     *
     * @param event The Symptom object to be reported to IBM.
     *
     * @return The data in an Inventory object, or null if event is not a Symptom.
     */
    public static Inventory asInventory(Object event)
    {
          if ( !( event instanceof Symptom ) )
          {
                  return null;
          }
          Symptom s = (Symptom) event;

          // When createFile returns null, that null goes into the data array unchanged.
          File dataFile = createFile( s );
          Inventory inv = new Inventory( s.getSystemId(), s.getProviderId() );
          inv.setData( new File[]
                                { dataFile }, "data/ibm.pseries.cuod" );
          inv.setCollectionDate( s.getErrorDate() );

          return inv;
      }



    /**
     * Returns true if err_code is an On/Off CUOD type which warrants a report to
     * IBM.
     *
     * @see #cuod_labels
     *
     * @param err_code
     *            the error code to be examined.
     *
     * @return true if a match is found, false otherwise.
     */
    public static boolean isIncluded( String err_code )
    {
          boolean retVal = false;
          // Null, empty and whitespace-only codes never match.
          if ( err_code == null || "".equals( err_code.trim() ) ) return retVal;
          for ( int i = 0; i < cuod_labels.length; i++ )
          {
                  if ( cuod_labels[ i ].equals( err_code.trim() ) )
                  {
                          retVal = true;
                          break;
                  }
          }

          return retVal;
      }

    /**
     * replaces special xml characters. if string is null, returns empty string.
     */
      private static String normalize(String s)
      {
          if (s==null)
            return "";
          // Escapes <, >, & and " as entities, and CR, LF and tab as numeric references so they
          // survive XML whitespace handling; "a<b\n" becomes "a&lt;b&#10;". Apostrophes pass
          // through unchanged.
          StringBuffer sb = new StringBuffer();
          for (int i=0,sz=s.length(); i<sz; i++) {
              char ch = s.charAt(i);
              switch (ch) {
                case '<':  sb.append("&lt;"); break;
                case '>':  sb.append("&gt;"); break;
                case '&':  sb.append("&amp;"); break;
                case '"':  sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\t': sb.append("&#09;"); break;
                default:   sb.append(ch);
              }
          }
          return sb.toString();
      }
}
