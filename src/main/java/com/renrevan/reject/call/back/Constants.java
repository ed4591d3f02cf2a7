/*
 * Intent extra key that carries the caller's number to the overlay service.
 */
package com.renrevan.reject.call.back;

public class Constants {
    public static String EXTRA_PHONE_NUMBER = "phone.number";
}
