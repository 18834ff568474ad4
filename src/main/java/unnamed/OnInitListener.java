/*
 * At startup, runs the server update check and then compares the stored expiry date with now.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import renz.javacodez.vpn.Main;

public class OnInitListener
{
	private final Main main;

	public OnInitListener(Main main)
	{
		this.main = main;
	}

	/**
	 * Shows the days left and, once the date ("year-month-day") has passed, asks for a new config file.
	 */
	public void onInit(String expireDate) throws ParseException
	{
		Main.runServerUpdateCheck(main);
		// The pattern accepts one- or two-digit months and days. The parsed instant is midnight at
		// the start of that day in the device's zone, so the prompt appears from that day onward.
		// Malformed text throws ParseException to the caller.
		if (new SimpleDateFormat("yyyy-M-d", Locale.US).parse(expireDate).before(new Date()))
		{
			main.showAttentionDialog("Your config has expired. Select a new config file to update it offline.");
		}
	}
}
