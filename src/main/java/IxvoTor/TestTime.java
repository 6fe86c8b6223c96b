/*
 * Prints three sample instants as German-style date strings. The constructor passes a fixed
 * instant, one day after the epoch and the current time to the static getTime. getTime reads each
 * field from a GregorianCalendar in the default time zone and joins them with two-digit padding.
 */
package IxvoTor;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TestTime {
	
	public TestTime(){
		// One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
		long millisOfDay = (24 * 60 * 60 * 1000);
		millisOfDay *= 1;
		long now = System.currentTimeMillis();
		String Rueckgabe = TestTime.getTime(1258552309996L);
		System.out.println("RUECKGABE: " + Rueckgabe);
		// One day after the epoch; with a UTC default zone this prints 02.01.1970 00:00:00 Uhr.
		Rueckgabe = TestTime.getTime(millisOfDay);
		System.out.println("Rueckgabe: " + Rueckgabe);
		Rueckgabe = TestTime.getTime(now);
		System.out.println("Rueckgabe: " + Rueckgabe);

	}
	
	public static String getTime(long millis) {

		// Pads each field to two digits, so 5 becomes "05"; the year is added without this format.
		DecimalFormat df = new DecimalFormat("00");

		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(millis);

		// Calendar.MONTH counts from 0, so January 0 becomes "01".
		int months = gc.get(Calendar.MONTH);

		if (months == 12) {
			months = 1;
		} else {
			months += 1;
		}

		// Formats as dd.MM.yyyy HH:mm:ss Uhr in the default time zone.
		return df.format(gc.get(Calendar.DATE)) + "." + df.format(months) + "." + gc.get(Calendar.YEAR)
			+ " " + df.format(gc.get(Calendar.HOUR_OF_DAY)) + ":" + df.format(gc.get(Calendar.MINUTE)) + ":" + df.format(gc.get(Calendar.SECOND))
			+ " Uhr";

	}

	public static void main(String[] args) {
		new TestTime();
		System.exit(0);
	}
}
