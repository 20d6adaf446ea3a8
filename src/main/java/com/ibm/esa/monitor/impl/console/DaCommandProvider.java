/*
 * Adds the invp and symp commands to the OSGi framework console. The constructor registers this
 * object under the CommandProvider interface, and the console invokes the underscore-prefixed
 * public methods when a user types the matching command. Both commands go through show, which
 * fetches every service registered under a provider interface, orders them with RankComparator,
 * and prints each one's implementation class, bundle and properties. close withdraws the
 * registration and may safely be called more than once.
 */
package com.ibm.esa.monitor.impl.console;

import com.ibm.esa.monitor.provider.IInventoryProvider;
import com.ibm.esa.monitor.provider.ISymptomProvider;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * This class provides support for useful commands in the OSGi
 * framework console.
 */
public class DaCommandProvider implements CommandProvider {

   /**
    * Construct a DA-commands provider.
    * 
    * @param context bundle context
    */
   public DaCommandProvider(BundleContext context) {
      this.context = context;
      this.alive = true;
      
      //
      // Register this command provider as a service
      //
      Hashtable p = new Hashtable();
      // These properties are attached to the console service registration, in the raw Hashtable
      // form that this OSGi registerService signature takes.
      p.put(Constants.SERVICE_VENDOR, "ExampleCorp"); //$NON-NLS-1$
      p.put(Constants.SERVICE_DESCRIPTION,
            "ESA Distributed Agent Command Provider Service 1.0 - ExampleCorp Implementation"); //$NON-NLS-1$
      // Registering inside the constructor makes the commands live as soon as the object exists.
      // The registration is kept so that close can withdraw it.
      this.registration = context.registerService(CommandProvider.class.getName(), this, p);
   }
   
	/**
	 * Release the console provider's resources.
	 */
	public synchronized void close() {
      this.alive = false;
      // Nulling the registration makes a second close do nothing. Without it, unregister would run
      // again on an already-unregistered service and throw IllegalStateException.
      if( this.registration != null ) {
         this.registration.unregister();
         this.registration=null;
      }
	}
	
   /**
    * Returns the help text for the commands of this provider
    */
   public String getHelp() {
      // Builds the help block: a caption line, then one tab-indented line per command, each ended
      // with CRLF.
      StringBuffer s = new StringBuffer(1024);
      
      s.append( NL );
      addCaption( s, "ESA Monitor" );
      // The listed names must match the _invp and _symp method names, because the console finds
      // commands by that prefix.
      addCommand( s, "invp", "show registered inventory providers" );
      
      addCommand( s, "symp", "show registered symptom providers" );
      
      return s.toString();
   }

   /*
    * Add formatted text to the StringBuffer
    */
   private void addCaption( StringBuffer s, String header ) {
      s.append("---");
      s.append( header );
      s.append("---");
      s.append( NL );
   }

   /*
    * Add formatted text to the StringBuffer
    */
   private void addCommand( StringBuffer s, String command, String description) {
      s.append("\t");
      s.append( command );
      s.append(" - ");
      s.append( description );
      s.append( NL );
   }

   /*
    * Add formatted text (full) to the StringBuffer
    */
   private void addCommand( StringBuffer s, String command, String parameters, String description) {
      s.append("\t");
      s.append( command );
      s.append(" ");
      s.append( parameters );
      s.append(" - ");
      s.append( description );
      s.append( NL );
   }
	
   /**
    * Show any symptom providers
    * @param ci interpretor
    * @throws Exception if something goes wrong
    */
   public void _symp(CommandInterpreter ci) throws Exception {
      show( ci, ISymptomProvider.class.getName() );
   }
	
   /**
    * Show any inventory providers
    * @param ci interpretor
    * @throws Exception if something goes wrong
    */
   public void _invp(CommandInterpreter ci) throws Exception {
      show( ci, IInventoryProvider.class.getName() );
   }
	
   private static final String PROVIDER_ID = DaCommandProvider.class.getName();
   private final BundleContext context;

   private boolean alive;
   private ServiceRegistration registration;

   private static final String NL = "\r\n"; //$NON-NLS-1$

   /*
    * Sort ascending by decreasing service.ranking, then by increasing service.id
    */
   private class RankComparator implements Comparator {
      
      public int compare(Object arg0, Object arg1) {
         ServiceReference ref1 = (ServiceReference) arg0;
         ServiceReference ref2 = (ServiceReference) arg1;
         Object p1 = ref1.getProperty( Constants.SERVICE_RANKING );
         // A missing or non-Integer ranking counts as 0. For example, rank 5 against no rank gives
         // 5 > 0, returns -1, and the ranked service prints first.
         int rank1 = ( p1 instanceof Integer ? ((Integer) p1).intValue() : 0 );
         Object p2 = ref2.getProperty( Constants.SERVICE_RANKING );
         int rank2 = ( p2 instanceof Integer ? ((Integer) p2).intValue() : 0 );
         
         if( rank1 > rank2 ) {
            return -1;
         }
         else if( rank2 > rank1 ) {
            return 1;
         }
         
         // service.id is a Long that the framework sets on every registration and never reuses.
         // Distinct services with equal rank are therefore ordered by id, lowest first.
         long id1 = ((Long) ref1.getProperty( Constants.SERVICE_ID )).longValue();
         long id2 = ((Long) ref2.getProperty( Constants.SERVICE_ID )).longValue();

         if( id1 < id2 ) {
            return -1;
         }
         
         return 1;
      } 
   }

   /*
    * Show information about a registered service
    */
   private void show(CommandInterpreter ci, String objectName) {
      ServiceReference[] refs = (ServiceReference[]) null;
      try {
         // A null filter cannot be malformed, so the syntax exception is not expected here. If it
         // were thrown, refs would stay null and the output would read none registered!.
         refs = context.getServiceReferences( objectName, null );
      }
      catch( InvalidSyntaxException e ) {};
      ci.println("\r\nThe following "+objectName+"s are registered:"+"\r\n");

      // getServiceReferences returns null rather than an empty array when nothing matches, which
      // is why null is tested.
      if( refs == null || refs.length == 0 ) {
         ci.println("none registered!");
         return;
      }
      
      Arrays.sort(refs, new RankComparator() );
      
      for(int i=0; i<refs.length; i++ ) {
         ServiceReference ref = refs[i];
         Object service = context.getService(ref);
         // getService returns null if the service was unregistered after the references were
         // fetched. Such entries are skipped, but numbering still uses the array index, so the
         // printed numbers can jump, for example (1) then (3).
         if( service != null ) { 
            try {
               String cn = service.getClass().getName();
               String bn = ref.getBundle().getSymbolicName();
               
               String[] keys = ref.getPropertyKeys();
               
               ci.print("("+(i+1)+") ");
               ci.print("class="); ci.print(cn);
               ci.print(" bundle="); ci.println(bn);
     
               for(int j=0; j<keys.length; j++ ) {
                  String key = keys[j];
                  Object value = ref.getProperty( key );
                  
                  ci.print("\t"+j+". "+key+"=");
                  // Array properties such as objectClass print comma-separated, so {a,b} prints
                  // a,b. An empty array prints nothing after the equals sign.
                  if( value instanceof Object[] ) {
                     Object[] a = (Object[]) value;
                     
                     if( a.length > 0 ) {
                        ci.print( a[0] );
                        for(int k=1; k<a.length; k++) {
                           ci.print(",");
                           ci.print( a[k] );
                        }
                     }
                     ci.println();
                  }
                  else {
                     ci.println( value );
                  }
               }
            }
            finally {
               // Each successful getService is paired with ungetService here, so the framework's
               // use count is released even if printing throws.
               context.ungetService( ref );
            }
         }
      }
      
   }

   static final long serialVersionUID = 10000L;
}
