/*
 * Groups string constants: four scheme identifiers and two package identifiers, referenced by name
 * from other code.
 */
package com.miletec.carcloud.utils;

public class PaymentScheme {
	public static final String ISP = "ispmobile";
	public static final String BANKPAY = "kftc-bankpay";
	public static final String HYUNDAI_APPCARD = "hdcardappcardansimclick";
	public static final String KB_APPCARD = "kb-acp";
	
	public static final String PACKAGE_ISP = "kvp.jjy.MispAndroid320";
	public static final String PACKAGE_BANKPAY = "com.kftc.bankpay.android";

}
