/*
 * Plain holder for one forecast day whose public fields are filled from outside: a date, a short
 * text, a symbol name and a table of string rows. The symbol selects a PNG under the assets folder
 * "wetter". Both the title and the image read app resources through the GarreliaApp context.
 */
package ch.brilenex.android.data.entities;

import android.content.Context;
import android.graphics.drawable.Drawable;

import ch.brilenex.android.R;

import com.garrelia.library.GarreliaApp;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Weather {
	public Date forecastDate;
	public String flashText;
	public String symbol;
	public List<List<String>> data = new ArrayList<List<String>>(); 

	public String getTitle() {
		Context c = GarreliaApp.getContext();
		SimpleDateFormat sdf = new SimpleDateFormat(c.getString(R.string.weather_date_format), new Locale(c.getString(R.string.lang_key)));
		return sdf.format(forecastDate);
	}

	public Drawable getImage() {
		Context c = GarreliaApp.getContext();
		Drawable d = null;
		try {
			// If the asset is missing, the IOException is printed and null is returned.
			InputStream in = c.getAssets().open("wetter/"+symbol+".png");
			d = Drawable.createFromStream(in, null);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}				
		return d;
	}

	public String getDescription() {
		return flashText;
	}

	public List<String> getRowData(int i) {
		// An index outside data throws IndexOutOfBoundsException.
		return data.get(i);
	}
}
