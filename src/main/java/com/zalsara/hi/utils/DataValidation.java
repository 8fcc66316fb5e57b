package com.zalsara.hi.utils;

import com.google.common.primitives.Ints;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A collection of static methods for validation data. */
public class DataValidation {

   private static final Logger logger = Logger.getLogger(DataValidation.class);

   /** The pattern to validate domain names. */
   public static final Pattern DOMAIN_PATTERN = Pattern
         .compile("(?=^.{1,254}$)(^(?:(?!\\d+\\.|-)[a-zA-Z0-9_\\-]{1,63}(?<!-)\\.)+(?:[a-zA-Z]{2,})$)");

   /**
    * Validates the inputted regular expression and inputted value.
    * 
    * @param curString
    *           Input to test the validity of the regular expression
    * @param curPattern
    *           Regular expression include validation rules
    * 
    * @return
    *       <code>true</code> if the value matches the regular expression
    *       <code>false</code> otherwise
    */
   public static Boolean isValidInput(String curString, Pattern curPattern) {
      Boolean retValue = true;

      // Null and empty input are both rejected before the pattern is used.
      if ((curString == null) || (curString.isEmpty())) {
         retValue = false;
      } else {
         Matcher matcher = curPattern.matcher(curString);
         // find() is used rather than matches(), so a pattern without anchors can pass on a
         // partial match.
         if (!matcher.find()) {
            retValue = false;
         }
      }
      return retValue;
   }

   /**
    * Validates the inputted IP Address, address mask and address range
    * 
    * @param ipAddr
    *           Input ip address to validate
    * @param netmask
    *           Netmask associated with the addresses
    * @param gateway
    *           Network gateway associated with the address
    * @param errMsg
    *           Error message texts
    * 
    * @return
    *       <code>true</code> if the address is valid and, when netmask and gateway are valid,
    *           lies inside the gateway's network
    *       <code>false</code> otherwise
    */
   public static Boolean isValidIpAddress(String ipAddr, String netmask, String gateway, String[]
         errMsg) {

      // A null errMsg is allowed, and a message is written only into errMsg[0].
      if (!NetworkUtil.isIPv4(ipAddr)) {
         if (errMsg != null) {
            errMsg[0] = "Invalid IP Address";
         }
         return false;
      } else if (getSubnetSize(netmask) > -1 && NetworkUtil.isIPv4(gateway)) {
         String[] range = getAddressRange(gateway, netmask);
         int ip = DataValidation.ipAddressToInt(ipAddr);
         int networkAddr = DataValidation.ipAddressToInt(range[0]);
         int broadcastAddr = DataValidation.ipAddressToInt(range[1]);
         // The network and broadcast addresses themselves are rejected. The comparison is signed,
         // so it holds only when both bounds fall on the same side of 128.0.0.0.
         if (ip <= networkAddr || ip >= broadcastAddr) {
            if (errMsg != null) {
            errMsg[0] = "IP outside network range";
            }
            return false;
         }
      }
      return true;
   }

   /**
    * Calculates the subnet size from the mask.
    * 
    * @param netmask
    *           Network mask for which to calculate range (must be IPv4 only)
    * 
    * @return 
    * <code>int</code> containing the subnet size for netmask
    */
   public static int getSubnetSize(String netmask) {

      if ((netmask == null) || (netmask.isEmpty())) {
         return -1;
      }

      // Convert netmask to binary
      if (!isValidIpAddress(netmask, null, null, null)) {
         return -1;
      }
      String[] maskOctets = netmask.split("\\.");
      String ipBinaryStr = "";
      for (int i = 0; i < maskOctets.length; i++) {
         int temp = Integer.parseInt(maskOctets[i]);
         ipBinaryStr +=  String.format("%8s", Integer.toBinaryString(temp)).replace(' ', '0');
      }

      // Check that the mask is a run of ones followed by a run of zeros
      int zeroCount = 0;
      boolean foundZero = false;
      for (int i = 0; i < ipBinaryStr.length(); i++) {
         if (ipBinaryStr.charAt(i) == '1') {
            // A 1 after any 0 means the mask is not contiguous, so -1 is returned.
            if (foundZero) {
               return -1;
            }
         } else if (ipBinaryStr.charAt(i) == '0') {
            zeroCount++;
            if (!foundZero) {
               foundZero = true;
            }
         }   
      }

      return (int) Math.pow(2, zeroCount);
   }

   /**
    * Validates a range from ipAddrLow to ipAddrHigh.
    * 
    * @param ipAddrLow
    *           Lower bound of the IP range including min
    * @param ipAddrHigh
    *           Upper bound of the IP range including max
    * @param minIps
    *           Minimal number of IP's to accept
    * 
    * @return
    *       <code>true</code> if the low and high IPs form a valid range with at least minIps
    *           consecutive IP's
    *       <code>false</code> otherwise
    */
   public static Boolean isValidIpRange(String ipAddrLow, String ipAddrHigh, int minIps) {
      // The bounds are used unchecked, so a null ipAddrLow throws NullPointerException.
      Boolean retValue = true;

      // A range whose bounds are equal is not valid
      if (ipAddrLow.equals(ipAddrHigh)) {
         retValue = false;
      } else {
         // Get the integer value of the low and high IP address
         int ipLow = ipAddressToInt(ipAddrLow);
         int ipHigh = ipAddressToInt(ipAddrHigh);
         // Check that there are at least minIps IPs in the range
         int delta = ipHigh - ipLow;
         if ((delta + 1 < minIps) || (delta < 0)) {
            retValue = false;
         }
      }

      return retValue;
   }

   /**
    * Validate a domain name given a string.
    *
    * @param dnsSuffix
    *           The domain to be matched being validated
    * @param checkIp
    *           Whether the domain must also resolve to an address
    *
    * @return
    *       <code>true</code> if the inputed DNS suffix is considered a valid DNS suffix
    *       <code>false</code> if the DNS suffix is invalid
    */
   public static boolean isValidDnsSuffix(String dnsSuffix, boolean checkIp) {

      if ((dnsSuffix == null) || (dnsSuffix.isEmpty()) || (!isValidInput(dnsSuffix, DOMAIN_PATTERN))) {
         return false;
      }
      // We also want to verify that the DNS suffix can be resolved
      if (checkIp && (NetworkUtil.getIPAddress(dnsSuffix) == null)) {
         return false;
      }
      return true;
   }

   /**
    * Validate a host name, alone or combined with a DNS suffix.
    *
    * @param host
    *           hostname to be validated
    * @param dnsSuffix
    *           DNS name suffix for the host to be validated 
    *
    * @return
    *       <code>true</code> if the host can be resolved
    *       <code>false</code> otherwise
    */
   public static boolean isValidHost(String host, String dnsSuffix) {

      if ((host == null) || (host.isEmpty())) {
         return false;
      }
      // A host that resolves by itself passes without any suffix. Otherwise the suffix must
      // resolve too, and then so must host.suffix.
      if ((NetworkUtil.getIPAddress(host)) == null) {
         if (!isValidDnsSuffix(dnsSuffix, true)) {
            return false;
         }
         String longHostName = host + "." + dnsSuffix;
         if (NetworkUtil.getIPAddress(longHostName) == null) {
            return false;
         }
      }
      return true;
   }

   /**
    * Validates an inputted port.
    *
    * @param port
    *           The port to be checked
    * @param minPort
    *           Minimal port number to validate against
    *
    * @param maxPort
    *           Maximum port number to validate against
    *
    * @return 
    *       <code>true</code> if the inputted port is a number and is within the inputted range
    *       <code>false</code> otherwise
    */
   public static boolean isValidPort(String port, int minPort, int maxPort) {
      boolean isValid = true;
      try {
         if (port == null || port.isEmpty()) {
            isValid = false;
         }
         // A null or empty port still reaches parseInt, which throws NumberFormatException and is
         // caught, so the result is false.
         int nPort = Integer.parseInt(port);
         if (nPort < minPort || nPort > maxPort) {
            isValid = false;
         }
      } catch (NumberFormatException nfe) {
         isValid = false;
      }

      return isValid;
   }

   /**
    * Converts the string representation of an IP address to its integer value.
    * 
    * @param ipAddr
    *           IPv4 address format in the form of 0.0.0.0
    * 
    * @return
    *       <code>int</code> representation of the inputted IP address if valid
    *       <code>-1</code> Invalid IP address format
    */
   public static int ipAddressToInt(String ipAddr) {
      int val = -1;

      if (NetworkUtil.isIPv4(ipAddr)) {
         String[] ip = ipAddr.split("\\.");
         // go through long so that octets above 127 wrap instead of saturating
         int octet1Val = (int) (long) (Integer.parseInt(ip[0]) * Math.pow(256, 3));
         int octet2Val = (int) (Integer.parseInt(ip[1]) * Math.pow(256, 2));
         int octet3Val = Integer.parseInt(ip[2]) * 256;
         int octet4Val = Integer.parseInt(ip[3]);
         val = octet1Val + octet2Val + octet3Val + octet4Val;
      }
      return val;
   }

   /**
    * Converts the integer representation of an IP address to its IP address (if valid).
    * 
    * @param intIp
    *           Integer representation of the IP address
    * 
    * @return
    *       <code>String</code> representation of the inputed IP address if valid
    *       <code>null</code> Invalid integer IP address
    */
   public static String intToIpAddress(int intIp) {
      InetAddress address = null;
      byte[] bytes = Ints.toByteArray(intIp);
      try {
         address = InetAddress.getByAddress(bytes);
      } catch (UnknownHostException uhe) {
         return null;
      }
      return address.getHostAddress();
   }

   /**
    * Calculates the address range (network and broadcast) given a network IP and mask.
    * 
    * @param ipAddr
    *           IPv4 address format in the form of 0.0.0.0.  If the hosts portion
    *           of the IP address is nonzero, it will be set to zero.
    *  
    * @param netmask
    *           Network mask for which to calculate range (must be IPv4 only)
    * 
    * @return
    *       <code>String[2]</code> with network and broadcast addresses if sucessful
    *       <code>null</code> Invalid IP address or net mask
    */
   public static String[] getAddressRange(String ipAddr, String netmask) {
      String[] addrRange = new String[2];

      try {
         addrRange[0] = NetworkUtil.getIpV4Network(ipAddr, netmask);
      } catch (IllegalStateException ise) {
         return null;
      }

      int rangeStart;
      int rangeSize = getSubnetSize(netmask);

      if (rangeSize > -1) {
         rangeStart = ipAddressToInt(addrRange[0]);
         addrRange[1] = intToIpAddress(rangeStart + (rangeSize - 1));
      } else {
         return null;
      }

      return addrRange;
   }

   /**
    * Pings a range of IPs to indicate whether each is online or offline. Will ping each IP
    * beginning with ipAddrLow and ending with ipAddrHigh and return a map containing the IPs
    * as keys but with results indicating whether ping failed or succeeded. Please verify your
    * IP range is correct before running command - if there are any untoward issues with the
    * given range, an exception will be thrown.
    * 
    * @param ipAddrLow       Starting IP
    * @param ipAddrHigh      Ending IP
    * 
    * @return                true or false for each IP in parameter range based on whether ping timed out or not
    */
   public Map<String, PingTool.PingResult> pingRange(String ipAddrLow, String ipAddrHigh) {
      List<PingTool> pts = new ArrayList<PingTool>();
      Map<String, PingTool.PingResult> ipPingableMap = new HashMap<String, PingTool.PingResult>();
      int ipLow;
      int ipHigh;
      int numIps = 0;
      // At least one step is required, so a single-address range is rejected. numIps includes both
      // ends.
      if (isValidIpRange(ipAddrLow, ipAddrHigh, 1)) {
         ipLow = DataValidation.ipAddressToInt(ipAddrLow);
         ipHigh = DataValidation.ipAddressToInt(ipAddrHigh);
         numIps = ipHigh - ipLow + 1;
      }
      else {
         logger.error("Invalid IP range: " + ipAddrLow + " - " + ipAddrHigh);
         throw new IllegalArgumentException("Invalid IP range: " + ipAddrLow + " - " + ipAddrHigh);
      }
      // One ping thread is started per address. Each is told the total count, and its index is
      // used as its id.
      for (int i = 0; i < numIps; i++) {
         String idStr = Integer.toString(i);
         pts.add(new PingTool());
         pts.get(pts.size() - 1).startPingThread(idStr, DataValidation.intToIpAddress(ipLow + i),
                  numIps);
      }
      int runningThreadCount = numIps;
      // This busy-waits with no sleep and no limit until every thread reports that it has run.
      while (runningThreadCount > 0) {
         runningThreadCount = numIps;
         for (int i = 0; i < numIps; i++) {
            if (pts.get(i).getThreadRan()) {
               --runningThreadCount;
            }
         }
      }
      for (int i = 0; i < pts.size(); i++) {
         ipPingableMap.put(pts.get(i).getHost(), pts.get(i).getPingable());
         pts.get(i).stopPingThread();
      }
      return ipPingableMap;
   }
}
