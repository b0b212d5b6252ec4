/*
 * Static helpers for validation, formatting, parsing and lookups. The two precompiled patterns are
 * the only fields.
 */
package au.com.mivonix.franchise;

import android.content.Context;

import au.com.mivonix.franchise.webservices.objects.AppOpeningDay;
import au.com.mivonix.franchise.webservices.objects.AppSize;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens.
 */
public class Util {

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	/**
	 * The service writes dates as "/Date(ms)/", ms since 1970 UTC, sometimes with a "+hhmm" zone.
	 */
	private static final Pattern JSON_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");

	public static boolean checkEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * The size flagged default; the first size when none is flagged.
	 */
	public static AppSize getDefaultSize(AppSize[] sizes) {
		// sizes must hold at least one entry, since position 0 is used when no size is flagged.
		return sizes[getDefaultSizePosition(sizes)];
	}

	public static int getDefaultSizePosition(AppSize[] sizes) {
		// When several sizes are flagged, the first one flagged wins.
		for (int i = 0; i < sizes.length; i++) {
			if (sizes[i].isIsDefault())
				return i;
		}
		return 0;
	}

	/**
	 * For example 12.5 gives "$12.50".
	 */
	public static String formatCurrency(float amount) {
		// Locale.US fixes the decimal point, so a device whose locale uses commas still gets
		// "$12.50".
		return String.format(Locale.US, "$%.2f", amount);
	}

	public static int dpToPixels(Context context, int dp) {
		// For example, 10 dp at density 1.5 gives 15 pixels, and 3 dp at 1.5 gives 4.5, which
		// rounds to 5.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Null when the text is not in the "/Date(ms)/" form.
	 */
	public static Date jsonDateToDate(String jsonDate) {
		if (jsonDate == null)
			return null;
		Matcher matcher = JSON_DATE.matcher(jsonDate);
		// find rather than matches, so text around the date is allowed. The zone group is matched
		// but ignored, and only the ms value is used: "/Date(1000+1000)/" gives 1000 ms after the
		// epoch.
		return matcher.find() ? new Date(Long.parseLong(matcher.group(1))) : null;
	}

	/**
	 * The store's hours for the weekday of the given day (0 = Sunday), or null when it has none.
	 */
	public static AppOpeningDay getOperatingTimesForDay(AppStore store, Calendar day) {
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting SUNDAY gives 0 to
		// 6; a Wednesday gives 3.
		int weekday = day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		if (store.getOperationTimes() != null) {
			for (AppOpeningDay openingDay : store.getOperationTimes()) {
				// If the list has duplicate entries for a weekday, the first one wins.
				if (openingDay.getDay() == weekday)
					return openingDay;
			}
		}
		return null;
	}
}
