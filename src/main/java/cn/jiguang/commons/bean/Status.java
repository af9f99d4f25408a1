/*
 * Looks up named "key: value" lines in text read through ProcFile; getUid turns the first number
 * of the Uid line into an int.
 */
package cn.jiguang.commons.bean;

import android.os.Parcel;

import java.util.Locale;

/** /proc/[pid]/status */
public final class Status extends ProcFile {
	public static final Creator<Status> CREATOR = new Creator<Status>() {
		@Override
		public Status createFromParcel(Parcel source) {
			return new Status(source);
		}

		@Override
		public Status[] newArray(int size) {
			return new Status[size];
		}
	};

	public static Status forPid(int pid) {
		return new Status(String.format(Locale.ENGLISH, "/proc/%d/status", pid));
	}

	private Status(String path) {
		super(path);
	}

	private Status(Parcel in) {
		super(in);
	}

	/**
	 * Returns the trimmed text after the first line starting with key and a colon, e.g. "Uid: 1000
	 * 1000" gives "1000 1000", or null if no line matches.
	 */
	public String getValue(String key) {
		for (String line : content.split("\n")) {
			if (line.startsWith(key + ":")) {
				return line.split(key + ":")[1].trim();
			}
		}

		return null;
	}
	/** First value of the Uid line, or -1 if it cannot be read */
	public int getUid() {
		try {
			// A missing key yields null, and the resulting exception is caught so -1 is returned.
			return Integer.parseInt(getValue("Uid").split("\\s+")[0]);
		} catch (Exception ignored) {}

		return -1;
	}

}
