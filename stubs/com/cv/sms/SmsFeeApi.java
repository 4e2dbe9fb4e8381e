package com.cv.sms;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the fee-by-SMS billing library, which cannot be had here. It sends nothing and has
 * no tariff: every fee answers unpaid unless a test has switched it to paid.
 */
public abstract class SmsFeeApi extends MIDlet {
   private static boolean paidForTest;

   /**
    * For tests only: makes the next fees answer paid.
    */
   public static void setPaidForTest(boolean paid) {
      paidForTest = paid;
   }

   /**
    * Sends the fee message; throws when the fee is not paid.
    */
   public void a(String feeId, int feeIndex) throws Exception {
      if (!paidForTest) {
         throw new Exception("fee " + feeId + " not paid");
      }
   }

   /**
    * The price text; with no tariff the index is given as the price.
    */
   public static String c(int feeIndex) {
      return String.valueOf(feeIndex);
   }

   public void a(int result) {
      System.out.println("fee paid " + result);
   }

   public void b(int result) {
      System.out.println("fee not paid " + result);
   }
}
