/*
 * Detects which Linux distribution is running by checking for a fixed set of release files, and
 * reads version details from them. Each constant names one release file; currentDistribution
 * returns the first one whose file exists, in DISTROS order, and caches that answer. getRelease
 * returns the file's text, and the REDHAT and SUSE constants parse version numbers out of it,
 * while getUname and getLongBit run system commands instead. Distributions are equal, hashed and
 * ordered by their file path alone.
 */
package com.ibm.esa.monitor.utils;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class LinuxDistribution implements Comparable {
	
	private static final String COPYRIGHT = "(C) Copyright IBM Corp. 2006.";
	
	public static final LinuxDistribution REDHAT = new LinuxDistribution(
	 "/etc/redhat-release", "Red Hat Linux") {
		
		// Reads the number after the word "release"; for "... Server release 5.3 (Tikanga)" this
		// gives {5, 3}.
		public int[] getVersion() {
			return LinuxDistribution.getVersion(getRelease(), "release");
		}
	};

	public static final LinuxDistribution MANDRAKE = new LinuxDistribution(
	 "/etc/mandrake-release", "Mandrake Linux") {
	};

	public static final LinuxDistribution DEBIAN = new LinuxDistribution(
	 "/etc/debian_version", "Debian Linux") {
	};

	public static final LinuxDistribution SLACKWARE = new LinuxDistribution(
	 "/etc/slackware-version", "Slackware Linux") {
	};

	public static final LinuxDistribution COREL = new LinuxDistribution(
	 "/etc/environment.corel", "Corel Linux") {
	};

	public static final LinuxDistribution TURBO = new LinuxDistribution(
	 "/etc/turbolinux-release", "Turbo Linux") {
	};

	public static final LinuxDistribution CONECTIVA = new LinuxDistribution(
	 "/etc/conectiva-release", "Conectiva Linux") {
	};

	public static final LinuxDistribution LFS = new LinuxDistribution(
	 "/etc/lfs-release", "LFS (Linux From Scratch)") {
	};

	public static final LinuxDistribution GENTOO = new LinuxDistribution(
	 "/etc/gentoo-release", "Gentoo Linux") {
	};

	public static final LinuxDistribution UNITED = new LinuxDistribution(
	 "/etc/UnitedLinux-release", "United Linux") {
	};
	
	public static final LinuxDistribution SUSE = new LinuxDistribution(
	 "/etc/SuSE-release", "SuSE Linux") {
		
		// For "SUSE Linux Enterprise Server 10.0 (i586)" the text after "Server" gives {10, 0}.
		public int[] getVersion() {
			return LinuxDistribution.getVersion(getRelease(), "Server");
		}
	};
	
	/**
	 * Returns a copy, so callers cannot reorder or replace the entries that currentDistribution
	 * checks.
	 */
	public static LinuxDistribution[] getDistributions() {
		LinuxDistribution[] copy = new LinuxDistribution[DISTROS.length];
		System.arraycopy(DISTROS, 0, copy, 0, DISTROS.length);
		return copy;
	}
	
	private File file;
	private String printName;
	
	private LinuxDistribution(String file, String printName) {
		this.file = new File(file);
		this.printName = printName;
	}

	public String getPrintName() {
		return printName;
	}

	/**
	 * Each line is written with a line separator and the whole text is trimmed; the result is null
	 * when the file is absent, and text read before an IOException is still returned.
	 */
	public String getRelease() {
		if (this.file != null && this.file.exists()) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw, true);
			try {
				readText(pw, this.file);
			} catch(IOException e) {
				e.printStackTrace();
			} finally {
				pw.close();
			}
			return sw.toString().trim();
		}
		return null;
	}
	
	public String getUname() {
		String[] cmds = {"uname", "-a"};
		ExecResult result = ExecCommand.runCommand(cmds);
		String s = result.getOutput();
		if (s != null)
			s = s.trim();
		return s;
	}
	
	/**
	 * Distributions without their own parser report {0}.
	 */
	public int[] getVersion() {
		return new int[1];
	}
	
	/**
	 * Returns -1 when the command gives no output or output that is not an integer.
	 */
	public int getLongBit() {
		String[] cmds = {"getconf", "LONG_BIT"};
		ExecResult result = ExecCommand.runCommand(cmds);
		String s = result.getOutput();
		int v = -1;
		if (s != null)
			v = getInt(s.trim(), v);
		return v;
	}
	
	/**
	 * Both strings are lowercased, and the text after the first match of after is trimmed, cut at
	 * its first space and split on dots, with each part parsed using 0 as the default. "Release
	 * 100.99.98.97.96." yields {100, 99, 98, 97, 96}, since split drops the trailing empty part.
	 * No match, a null argument or any exception gives {0}.
	 */
	private static int[] getVersion(String vers, String after) {
		int[] versions = (int[]) null;
		try {
			vers = vers.toLowerCase();
			after = after.toLowerCase();
			int p = vers.indexOf(after);
			if (p != -1) {
				vers = vers.substring(p + after.length()).trim();
				p = vers.indexOf(' ');
				if (p != -1)
					vers = vers.substring(0, p);
				String[] vals = vers.split("[.]");
				for (int i=0; i < vals.length; i++)
					versions = add(versions, getInt(vals[i], 0));
			}
		} catch (Exception e) {
			// ignore
		}
		
		if (versions == null || versions.length == 0)
			versions = new int[1];
		return versions;
	}
	
	private static int getInt(String s, int defval) {
		try {
			defval = Integer.parseInt(s);
		} catch (Exception e) {
			// ignore
		}
		return defval;
	}
	
	/**
	 * Returns a new array with val appended; a null array gives a one-element array.
	 */
	private static int[] add(int[] array, int val) {
		if (array == null)
			return new int[] {val};
		int[] grown = new int[array.length + 1];
		System.arraycopy(array, 0, grown, 0, array.length);
		grown[array.length] = val;
		return grown;
	}

	private static void readText(PrintWriter out, File file) 
	throws IOException {
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			String s = null;
			while ((s = br.readLine()) != null)
				out.println(s);
		} finally {
			if (br != null) try { br.close(); } catch(Exception e) { }
			if (fr != null) try { fr.close(); } catch(Exception e) { }
		}
	}

	public boolean isCurrent() {
		return file.exists();
	}
	
	/**
	 * Ordering by path alone is consistent with equals and hashCode, which also use only the file.
	 */
	public int compareTo(Object object) {
		if (object == this)
			return 0;
		LinuxDistribution that = (LinuxDistribution) object;
		return file.compareTo(that.file);
	}
	
	public boolean equals(Object object) {
		if (object == this)
			return true;
		if (!(object instanceof LinuxDistribution))
			return false;
		LinuxDistribution that = (LinuxDistribution) object;
		return file.equals(that.file);
	}
	
	public int hashCode() {
		if (file != null)
			return file.hashCode();
		return super.hashCode();
	}
	
	public String toString() {
		return getPrintName();
	}
	
	/**
	 * Marks a search that found no release file, so the search is not repeated and callers get
	 * null.
	 */
	private static final LinuxDistribution UNKNOWN = new LinuxDistribution(
			"", "Unknown") {};
	
	private static LinuxDistribution currentDistro;

	/**
	 * Must stay below the constants it lists, because static fields initialize in textual order
	 * and an earlier array would hold nulls. The order also decides which distribution wins when
	 * more than one release file exists.
	 */
	private static final LinuxDistribution[] DISTROS = 
		new LinuxDistribution[] {
			LinuxDistribution.REDHAT,
			LinuxDistribution.MANDRAKE,
			LinuxDistribution.DEBIAN,
			LinuxDistribution.SLACKWARE,
			LinuxDistribution.COREL,
			LinuxDistribution.TURBO,
			LinuxDistribution.CONECTIVA,
			LinuxDistribution.LFS,
			LinuxDistribution.GENTOO,
			LinuxDistribution.UNITED,
			LinuxDistribution.SUSE
	 };
	
	/**
	 * Synchronized so that the first call's search and its cached result are set once; later calls
	 * only compare the cache with UNKNOWN.
	 */
	public static synchronized LinuxDistribution currentDistribution() {
		if (currentDistro == null) {
			currentDistro = UNKNOWN;
			for (int i=0; i < DISTROS.length; i++) {
				if (DISTROS[i].isCurrent()) {
					currentDistro = DISTROS[i];
					break;
				}
			}
		}
		if (UNKNOWN.equals(currentDistro))
			return null;
		return currentDistro;
	}
	
	/**
	 * Runs getVersion on sample strings, including null text and a null keyword, which both print
	 * {0}.
	 */
	public static void main(String[] args) {
		int[] versions = 
			LinuxDistribution.getVersion("SUSE Linux Enterprise Server 10.0 (i586)", "Server");
		println("SuSE", versions);
		versions = 
			LinuxDistribution.getVersion("Red Hat Enterprise Linux Server release 5.3 (Tikanga)", "Release");
		println("RHEL53", versions);
		versions = 
			LinuxDistribution.getVersion("Release 12.2", null);
		println("NULL1", versions);
		versions = 
			LinuxDistribution.getVersion(null, "Release");
		println("NULL2", versions);
		versions = 
			LinuxDistribution.getVersion("Release 100.99.98.97.96.", "release");
		println("BIGGY", versions);
	}
	
	private static void println(String caption, int[] versions) {
		System.out.println(caption + ": ");
		if (versions != null) {
			for (int i=0; i < versions.length; i++) {
				System.out.println("\t[" + i + "] = " + versions[i]);
			}
		} else
			System.out.println("\tversion array is null!");
	}
	
	static final long serialVersionUID = 10000L;
}
