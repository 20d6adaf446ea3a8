package com.ibm.esa.monitor.utils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * NetHelper
 * A set of helper utilities for net settings like host IP, hostname etc.
 */
public final class NetHelper{

  private  static final String COPYRIGHT = "(C) Copyright Sample Corp. 2006.";
  static final long serialVersionUID = 10000;

  /**
   * Determines if the specified host is local.
   * The local host is defined as the host or any host alias that resolves
   * to the IP address for localhost, or any host alias that resolves to the
   * same IP address as the local host's IP address.
   *
   * @param hostname
   *          The host name of the target host.
   *
   * @returns true if host is local
   */
  public static boolean isLocalHost(String hostname) throws UnknownHostException
  {
    Assert.isNotNull(hostname);
     // Trimmed and lowercased so that input such as " LocalHost " matches the loopback check
     // below.
     hostname = hostname.trim().toLowerCase();
     if(isLoopbackAddress(hostname))
     {//host is local
        return true;
     }

     String  targetHostIp = null;
     //get the IP address for host
     targetHostIp = getHostIp(hostname);

     // The name may be an alias that resolves into 127.0.0.x even though it does not literally
     // look like loopback.
     if(isLoopbackAddress(targetHostIp))
     {// a loopback address is used, also a local host
         return true;
     }
     //get the IP address for this localhost
     String localHostIp = getLocalHostIp();

     // This is a plain text compare of two addresses, so a host with several interfaces counts as
     // local only if the name resolves to the one address that getLocalHostIp picks.
     return (localHostIp.equals(targetHostIp));
  }

  /**
  * Gets the host ip address
  * @param hostname the hostname
  * @return the IP address for hostname
  * @throws UnknownHostException if the hostname cannot be resolved
  */
  public static String getHostIp(String hostname) throws UnknownHostException{
    Assert.isNotNull(hostname);
    hostname = hostname.trim().toLowerCase();
    if(isLoopbackAddress(hostname))
    {//check if the host is given as a loopback address
        return getLocalHostIp();
    }
    else{ //resolve the address
        return InetAddress.getByName(hostname).getHostAddress();
    }
  }

  /**
  *
  * Returns the hostname for the host ip address
  *
  * @param ip the ip
  *
  * @return the hostName
  * @throws UnknownHostException if the ip cannot be resolved
  */
  public static String getHostName(String ip) throws UnknownHostException{
    InetAddress theHost = InetAddress.getByName(ip);
    // If the reverse lookup fails, getHostName gives back the address text, so the result can be
    // an IP rather than a name.
    return theHost.getHostName().toLowerCase();
  }



  /**
   * Determines if two hosts resolve to the same IP address.
   * Hosts that resolve to a loopback address are treated as the local host.
   *
   * @param host1  the first host
   * @param host2  the second host
   *
   * @returns true if host1 and host2 resolve to the same IP address.
   */
  public static boolean sameIp(String host1, String host2) throws UnknownHostException
  {
    Assert.isNotNull(host1);
    Assert.isNotNull(host2);
    //resolves the 1st host
    String ip1 = getHostIp(host1);
    boolean ip1IsLocalHost = false;
    // getHostIp already maps literal loopback names. This catches names that resolve to 127.0.0.x,
    // for example through the hosts file.
    if(isLoopbackAddress(ip1))
       ip1IsLocalHost = true;
    //resolves second host
    String ip2 = getHostIp(host2);
    boolean ip2IsLocalHost = false;
    if(isLoopbackAddress(ip2))
       ip2IsLocalHost = true;

    // both hosts are loopback addresses
    // they are the same host.
    if(ip1IsLocalHost && ip2IsLocalHost)
       return true;

    // When only one side is loopback, it is replaced by the outward address, so "localhost" and
    // this host's real IP compare equal.
    if(ip1IsLocalHost){
        ip1 = getLocalHostIp();
    }
    if(ip2IsLocalHost){
       ip2 = getLocalHostIp();
    }

    // compare the IPs
    return (ip1.equals(ip2));
  }

  /**
  * Gets the hostname for this host.
  *
  * @returns the hostname the the local host.
  * @throws UnknownHostException
  *
  */
  public static  String getLocalHostName() throws UnknownHostException {
     InetAddress address = getLocalHostInetAddress();
     return address.getHostName();
  }

  /**
   * Gets the IP address for this host.
   *
   * @returns the IP address of the the local host.
   * @throws UnknownHostException
   *
   */
  public static  String getLocalHostIp() throws UnknownHostException {
    String hostIP;
    InetAddress address = getLocalHostInetAddress();
    hostIP = address.getHostAddress();
    // Only addresses starting with 127.0.0. trigger the interface scan; any other address is
    // returned as is.
    if (!hostIP.startsWith("127.0.0.")) {
      return hostIP;
    }
    else {
      // The interface scan prefers the first non-loopback non-IPv6 address and may still return a
      // loopback one if that is all there is.
      address = getLocalHostUsingNetworkInterface();
      return address.getHostAddress();
    }
  }

  /**
   * Get this hosts fully qualified host name.  The host name and canonical
   * host name of the local host and the host name found through the network
   * interfaces are collected, ignoring those that are IP addresses, and the
   * longest one is returned.
   *
   * @return the local host name
   * @throws UnknownHostException if no name can be determined
   *
   */
  public static String getFullyQualifiedLocalHostName() throws UnknownHostException
  {
    //list to collect valid names
    ArrayList<String> options = new ArrayList<String>();
    // Each source is tried separately, so a failure in one still leaves the other's names as
    // candidates.
    try {
      InetAddress address = InetAddress.getLocalHost();
      //add the host name
      String hostName = address.getHostName();
      // Either lookup can return the address text when no name is known. Such entries are dropped
      // here.
      if(!isIP(hostName))
        options.add(hostName);
      //add the canonical host name
      hostName = address.getCanonicalHostName();
      if(!isIP(hostName))
        options.add(hostName);
    }
    catch (Exception ex) {}
    try {
      InetAddress address = getLocalHostUsingNetworkInterface();
      String hostName = address.getHostName();
      if(!isIP(hostName))
        options.add(hostName);
    }
    catch (Exception ex) {}

    String hostName = "";
    // The longest candidate wins, e.g. "host.example.com" over "host". On equal lengths the first
    // one found is kept.
    for(int i = 0; i < options.size(); i++){
      String currentName = options.get(i);
      //get the longest name
      if(currentName.length() > hostName.length())
        hostName = currentName;
    }
    if(hostName.length() != 0){
      return hostName;
    }
    //no usable name was found, throw an exception
    throw new UnknownHostException("fully qualified host name cannot be determined.");
  }
  
  /**
   * Returns true if given string contains an IP address, false otherwise.
   * It does not determine if the given string is a valid IP.
   *
   * @param address
   * @return true or false
   */
  private static boolean isIP(String address){
    // Any colon is taken as an IPv6 literal.
    if(address.indexOf(':') != -1){
      return true;
    }
    // Otherwise the string counts as an IP only if it is all digits and dots. The empty string
    // also returns true, so it is never kept as a name.
    for(int i = 0; i < address.length(); i++){
      char c = address.charAt(i);
      if(!Character.isDigit(c) && c != '.'){
        return false;
      }
    }
    return true;
  }
  /**
   * Returns the InetAddress of localhost. If an UnknonHostException is thrown
   * with the java default implementation, then getLocalHostUsingNetworkInterface() is
   * called in order to obtain the InetAddress.
   *
   */
  public static InetAddress getLocalHostInetAddress() throws UnknownHostException
  {
    try{
      return InetAddress.getLocalHost();
    }
    catch (UnknownHostException e) {
      return getLocalHostUsingNetworkInterface();
    }
  }




   /**
    * Returns the InetAddress of localhost. This method uses
    * java.net.NetworkInterface to obtain the InetAddress
    *
    */
   public static  InetAddress getLocalHostUsingNetworkInterface() throws UnknownHostException {
     InetAddress[] localAddress = getAllLocalUsingNetworkInterface();

     InetAddress loopbackAddress = null;
     //get first non IPv6 address
     for (int i = 0; i < localAddress.length; i++) {
       // IPv6 addresses are skipped entirely. The order of the result follows the interface
       // enumeration.
       if(!(localAddress[i] instanceof Inet6Address))
       {
         // we have found a non IPv6 address
         String adr = localAddress[i].getHostAddress();
         // The first non-loopback address returns at once. A loopback address is only kept as a
         // last resort, and the last one seen wins.
         if(isLoopbackAddress(adr))
           loopbackAddress = localAddress[i];
         else
           return localAddress[i];
       }
     }
     if(loopbackAddress != null)
       return loopbackAddress;
    //Something is wrong.
    //We are not able to determine a proper address
    throw new UnknownHostException("Local Host name cannot be determined.");
  }

    /**
     * Returns all InetAddresses of all network interfaces of this host.
     * This method uses java.net.NetworkInterface to obtain them.
     *
     */
  public static InetAddress[] getAllLocalUsingNetworkInterface() throws
     UnknownHostException
  {
     ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();
     Enumeration interfaces = null;
     try
     {
       interfaces = NetworkInterface.getNetworkInterfaces();
     }
     catch (SocketException ex)
     {
         //No NIF found
         throw new UnknownHostException("Cannot detect Network Interfaces: "+ex);
     }
     while (interfaces.hasMoreElements())
     {
          NetworkInterface ni = (NetworkInterface) interfaces.nextElement();
          Enumeration inetAddresses = ni.getInetAddresses();
          while (inetAddresses.hasMoreElements())
          {
                // This collects addresses from every interface, loopback included, in enumeration
                // order.
                addresses.add((InetAddress)inetAddresses.nextElement());
          }
     }

     InetAddress[] array = new InetAddress[addresses.size()];
     return addresses.toArray(array);
  }

  private static boolean isLoopbackAddress(String str)
  {
     // Only the 127.0.0. prefix and the name localhost, in any case, count as loopback here.
     if    (str.startsWith("127.0.0.") ||
            "localhost".equalsIgnoreCase(str))
     {
       return true;
     }
     return false;
  }

}
