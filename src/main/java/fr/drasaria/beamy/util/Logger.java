/*
 * Routes both shorter overloads into the three-argument form, whose body is empty, so calls
 * produce no output.
 */
package fr.drasaria.beamy.util;

public class Logger {
	
	public static void log(String message)
	{
		log("Debug", message);
	}	
		
	public static void log(String prefix, String message)
	{
		log(prefix, message, null);
	}	
	
	public static void log(String prefix, String message, Exception e)
	{
	}
}
