/*
 * Package-private build identifiers: commit hash, build date, branch name and build number.
 */
package com.jalsalix.nikerf.galralio2kit;

class Build
{
	static String GitHash = "f196a6e";
	static String Date = "2015-02-03 12:24:54";
	static String Branch = "HEAD";
	static int Number = 412;
}
