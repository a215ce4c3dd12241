/*
 * Acts only on the download-confirm event; other events are logged and ignored. It fills the
 * shared state with a readable package size, an info URL carrying the HTML type and device locale,
 * and the first component's name. It then posts message 2 with that state.
 */
package com.fenlaro.handler;

import android.content.Context;
import android.util.Log;

import com.redbend.app.Event;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Vector;

public class FenlaroConfirmHandler extends FenlaroHandler {

	public FenlaroConfirmHandler(Context context) {
		super(context);
	}

	@Override
	protected void genericHandler(Event event) {
		String action = event.getName();
		if (!action.equals("DMA_MSG_FENLARO_DL_CONFIRM_UI")) {
			Log.i(tag, "FenlaroConfirm activity got event, " + action + ", ignoring");
			return;
		}
		waiting = true;
		state.size = getSizeText(event);
		state.infoUrl = getDdInfoUrl(event);
		state.title = getEntryName(ctx, event);
		postMessage(2, state);	
	}

	/**
	 * Picks the largest unit the size reaches, rounds up to one decimal and formats with #.#. For
	 * example, 1536 gives "1.5 KB", 2048 gives "2 KB", 1100000 (1.049 MB) rounds up to "1.1 MB",
	 * and 1000 stays "1000 bytes".
	 */
	protected String formatSize(double size) {
		Log.d(tag, "formatSize:" + size);
		BigDecimal convertedSize = null;
		String unit = null;
		if (size >= 1024 * 1024 * 1024) {
			convertedSize = new BigDecimal(String.valueOf(size / (1024 * 1024 * 1024)));
			unit = " GB";
		} else if (size >= 1024 * 1024) {
			convertedSize = new BigDecimal(String.valueOf(size / (1024 * 1024)));
			unit = " MB";
		} else if (size >= 1024) {
			convertedSize = new BigDecimal(String.valueOf(size / 1024));
			unit = " KB";
		}

		if (convertedSize != null && unit != null) {
			BigDecimal round = convertedSize.setScale(1, BigDecimal.ROUND_UP);
			DecimalFormat df = new DecimalFormat("#.#");
			return df.format(round.doubleValue()) + unit;
		} else
			return String.valueOf((int) size) + " bytes";

	}

	/**
	 * A size of 0 yields an empty string rather than "0 bytes".
	 */
	protected String getSizeText(Event event) {
		int size = event.getVarValue("DMA_VAR_DP_SIZE");
		if (size != 0) {
			return formatSize(size);
		} else
			return "";
	}

	/**
	 * Returns null when the event lacks the URL variable. Otherwise it appends the type and
	 * locale, e.g. the raw URL followed by "&Type=HTML&Locale=fr_CA".
	 */
	public String getDdInfoUrl(Event event) {
		StringBuilder dp_info_url = new StringBuilder();
		String rawString = readRawString(event, "DMA_VAR_DP_INFO_URL");
		if (rawString == null)
			return null;
		dp_info_url.append(rawString);
		dp_info_url.append("&Type=HTML");
		dp_info_url.append("&Locale=");
		dp_info_url.append(getLocale());
		Log.d(tag, "-getDdInfoUrl: "+dp_info_url);
		return dp_info_url.toString();
	}
	
/**
 * Builds language_country from the default locale, or falls back to en_US when either part is
 * empty.
 */
private String getLocale() {
		
		StringBuilder locale = new StringBuilder();
		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		if (language != null && language.length() > 0 && country != null
				&& country.length() > 0) {
			locale.append(language);
			locale.append("_"); //$NON-NLS-1$
			locale.append(country);
		}
		else {
			locale.append("en_US"); //$NON-NLS-1$
		}
		Log.d(tag, "-getLocale: "+locale);
		return locale.toString();
	}

	private String readRawString(Event event, String variable) {
		byte[] all = event.getVarStrValue(variable);
		if (all != null) {
			// Decodes with the platform default charset.
			return new String(all);
		}
		return null;
	}

	/**
	 * Returns the name of the first component read, or an empty string when there are none.
	 */
	protected String getEntryName(Context context, Event event) {
		Vector<ComponentReader.Component> components = ComponentReader.read(event, true);
		if (components == null || components.size() == 0) {
			return "";
		}
		return components.get(0).name;
	}



}
