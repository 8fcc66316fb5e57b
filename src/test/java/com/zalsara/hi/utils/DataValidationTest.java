/*
 * Tests DataValidation's static IPv4 helpers. They cover address checks against a gateway's
 * network, subnet mask sizes, address ranges, port bounds, DNS suffixes, pattern input, and
 * conversion between dotted strings and ints.
 */
package com.zalsara.hi.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DataValidationTest {

   @Test
   void validatesAddressesAgainstTheGatewayNetwork() {
      String[] errMsg = new String[1];
      assertTrue(DataValidation.isValidIpAddress("10.1.2.3", "255.255.255.0", "10.1.2.1", errMsg));
      assertFalse(DataValidation.isValidIpAddress("10.1.3.3", "255.255.255.0", "10.1.2.1", errMsg));
      assertEquals("IP outside network range", errMsg[0]);
      // The network address (.0) and the broadcast address (.255) are both refused, and a null
      // errMsg array is accepted.
      assertFalse(DataValidation.isValidIpAddress("10.1.2.0", "255.255.255.0", "10.1.2.1", null));
      assertFalse(DataValidation.isValidIpAddress("10.1.2.255", "255.255.255.0", "10.1.2.1", null));
      assertFalse(DataValidation.isValidIpAddress("10.1.2", "255.255.255.0", "10.1.2.1", errMsg));
      assertEquals("Invalid IP Address", errMsg[0]);
   }

   @Test
   void checksMasksRangesPortsAndSuffixes() {
      assertEquals(256, DataValidation.getSubnetSize("255.255.255.0"));
      assertEquals(-1, DataValidation.getSubnetSize("255.0.255.0"));
      assertTrue(DataValidation.isValidIpRange("10.0.0.1", "10.0.0.9", 5));
      assertFalse(DataValidation.isValidIpRange("10.0.0.1", "10.0.0.3", 5));
      assertFalse(DataValidation.isValidIpRange("10.0.0.9", "10.0.0.1", 1));
      assertTrue(DataValidation.isValidPort("22", 1, 1024));
      assertFalse(DataValidation.isValidPort("2000", 1, 1024));
      assertFalse(DataValidation.isValidPort("ssh", 1, 1024));
      assertTrue(DataValidation.isValidDnsSuffix("example.com", false));
      assertFalse(DataValidation.isValidDnsSuffix("-bad", false));
      assertTrue(DataValidation.isValidInput("abc123", Pattern.compile("^[a-z0-9]+$")));
   }

   @Test
   void convertsAddressesAndRanges() {
      for (String address : new String[] { "10.1.2.3", "192.168.1.1" }) {
         assertEquals(address, DataValidation.intToIpAddress(DataValidation.ipAddressToInt(address)));
      }
      assertEquals("0.0.0.1", DataValidation.intToIpAddress(1));
      assertEquals("255.255.255.255", DataValidation.intToIpAddress(-1));
      assertArrayEquals(new String[] { "10.1.2.0", "10.1.2.255" }, DataValidation.getAddressRange("10.1.2.3", "255.255.255.0"));
      assertArrayEquals(new String[] { "255.255.255.0", "255.255.255.255" },
            DataValidation.getAddressRange("255.255.255.7", "255.255.255.0"));
   }
}
