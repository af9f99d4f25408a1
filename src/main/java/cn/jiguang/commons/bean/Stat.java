package cn.jiguang.commons.bean;

import android.os.Parcel;

import java.util.Locale;

/** /proc/[pid]/stat */
public final class Stat extends ProcFile {
	public static final Creator<Stat> CREATOR = new Creator<Stat>() {
		@Override
		public Stat createFromParcel(Parcel source) {
			return new Stat(source);
		}

		@Override
		public Stat[] newArray(int size) {
			return new Stat[size];
		}
	};

	public static Stat forPid(int pid) {
		// Locale.ENGLISH keeps the pid in ASCII digits whatever the default locale is.
		return new Stat(String.format(Locale.ENGLISH, "/proc/%d/stat", pid));
	}

	private final String[] fields;

	private Stat(String path) {
		super(path);
		// Tokens are zero-based, so fields[1] is the second token, which is the name in
		// parentheses. The name may hold spaces, so it is split only after the pid and after the
		// last ')'. Getters parse on each call and throw if a token is missing or not numeric.
		this.fields = content.split("(?<=^\\d{1,10})\\s+|\\s+(?=[^)]*$)");
	}

	private Stat(Parcel in) {
		super(in);
		// The superclass reads the path and content first. The fields array follows, matching
		// writeToParcel.
		this.fields = in.createStringArray();
	}

	public String getComm() {
		// Removes every parenthesis, including any that are part of the name itself.
		return fields[1].replace("(", "").replace(")", "");
	}

	public char getState() {
		return fields[2].charAt(0);
	}

	public int getTpgid() {
		return Integer.parseInt(fields[7]);
	}
	/** time this process has been scheduled in user mode */
	public long getUtime() {
		return Long.parseLong(fields[13]);
	}
	/** time this process has been scheduled in kernel mode */
	public long getStime() {
		return Long.parseLong(fields[14]);
	}
	/** time this process’s dead children have been scheduled in user mode */
	public long getCutime() {
		return Long.parseLong(fields[15]);
	}
	/** time this process’s dead children have been scheduled in kernel mode */
	public long getCstime() {
		return Long.parseLong(fields[16]);
	}

	public long getPriority() {
		return Long.parseLong(fields[17]);
	}

	public long getNumThreads() {
		return Long.parseLong(fields[19]);
	}
	/** Time the process started after system boot */
	public long getStartTime() {
		return Long.parseLong(fields[21]);
	}

	public long getVsize() {
		return Long.parseLong(fields[22]);
	}

	public int getProcessor() {
		return Integer.parseInt(fields[38]);
	}

	public int getRtPriority() {
		return Integer.parseInt(fields[39]);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must run before writing fields, since the Parcel constructor reads the superclass data
		// first.
		super.writeToParcel(dest, flags);
		dest.writeStringArray(this.fields);
	}

}
