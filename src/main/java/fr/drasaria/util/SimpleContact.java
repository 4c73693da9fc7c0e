/*
 * Plain holder for one contact's photo, names, mobile number and email.
 */
package fr.drasaria.util;

import android.graphics.Bitmap;

public class SimpleContact {
	public Bitmap photo;
	public String last_name;
	public String first_name;
	public String mobile_phone;
	public String email;
}
