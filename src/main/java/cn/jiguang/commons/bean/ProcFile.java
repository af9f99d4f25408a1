/*
 * Reads a text file once at construction and keeps its text in the public content field. length()
 * reports the character count of that text. Instances parcel as path then content, and subclasses
 * append their own data after super.writeToParcel.
 */
package cn.jiguang.commons.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Base class for procfs files.
 */
public class ProcFile extends File implements Parcelable {
	public static final Creator<ProcFile> CREATOR = new Creator<ProcFile>() {
		@Override
		public ProcFile createFromParcel(Parcel source) {
			return new ProcFile(source);
		}

		@Override
		public ProcFile[] newArray(int size) {
			return new ProcFile[size];
		}
	};

	public final String content;

	public static String readFile(String path) {
		try {
			StringBuilder fileData = new StringBuilder();
			// Lines are rejoined with the platform separator and the result is trimmed, so a
			// trailing newline is dropped. Any failure, including a missing file, propagates
			// unchanged through rethrow as an undeclared exception.
			try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
				String line;
				while ((line = reader.readLine()) != null) {
					fileData.append(line).append(System.lineSeparator());
				}
			}
			return fileData.toString().trim();
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	protected ProcFile(String path) {
		super(path);
		this.content = readFile(path);
	}

	protected ProcFile(Parcel in) {
		super(in.readString());
		this.content = in.readString();
	}

	@Override
	public long length() {
		return content.length();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.getAbsolutePath());
		dest.writeString(this.content);
	}

	/** Rethrows a checked exception without declaring it. */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
