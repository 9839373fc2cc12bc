/*
 * Builds content URIs for activity, aggregate and star data under the fuel provider's base URI and
 * parses their numeric path segments back out by index. It also wraps two provider reads: a
 * summary query and the earliest-sample call. Each builder's path layout fixes which segment index
 * a parser must read, so changing one means changing the other.
 */
package com.jalsalix.fuel.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public final class FuelContract {

	// public methods for getting urls, often accompanied by methods for parsing
	public static final Uri activitySamplesUri = FuelUris.baseUri.buildUpon()
			.appendPath("activity_samples").build();
	public static final Uri aggregateSamplesUri = FuelUris.baseUri.buildUpon()
			.appendPath("aggregate_samples").build();
	public static final Uri starsUri = FuelUris.baseUri.buildUpon()
			.appendPath("stars").build();

	/**
	 * Path order is sessionUUID, syncTo, idealizedTimestamp, not the parameter order:
	 * aggregateSampleUri(10, 20, 30) gives aggregate_samples/30/10/20, read back as segments 1, 2
	 * and 3.
	 */
	public static Uri aggregateSampleUri(long syncTo, long idealizedTimestamp,
			long sessionUUID) {
		return aggregateSamplesUri
				.buildUpon()
				.appendPath(Long.toString(sessionUUID))
				.appendPath(Long.toString(syncTo))
				.appendPath(Long.toString(idealizedTimestamp)).build();
	}

	public static long parseSegment1AsLong(Uri uri) {
		return Long.parseLong(uri.getPathSegments().get(1));
	}

	public static long parseSegment2AsLong(Uri uri) {
		return Long.parseLong(uri.getPathSegments().get(2));
	}

	public static long parseSegment3AsLong(Uri uri) {
		return Long.parseLong(uri.getPathSegments().get(3));
	}

	/**
	 * Timestamps are int here, so values are limited to the 32-bit range, unlike the long
	 * millisecond values in summaryUri.
	 */
	public static Uri aggregateDateUri(int beginTimestamp, int endTimestamp,
			int rollupType) {
		return buildAggregatePath("date",
				beginTimestamp, endTimestamp, rollupType).build();
	}

	public static Uri aggregateDateIdUri(int beginTimestamp, int endTimestamp,
			int rollupType, long id) {
		return buildAggregatePath("date",
				beginTimestamp, endTimestamp, rollupType).appendPath(
				Long.toString(id)).build();
	}

	public static Uri aggregateWeekIdUri(int beginTimestamp, int endTimestamp,
			int rollupType, long id) {
		return buildAggregatePath("week",
				beginTimestamp, endTimestamp, rollupType).appendPath(
				Long.toString(id)).build();
	}

	/**
	 * Layout is aggregate_samples/type/begin/end/rollup, so segments 2, 3 and 4 hold begin, end
	 * and rollup type, and an appended id lands at segment 5.
	 */
	private static Uri.Builder buildAggregatePath(String aggregateType,
			int beginTimestamp, int endTimestamp, int rollupType) {
		return aggregateSamplesUri.buildUpon().appendPath(aggregateType)
				.appendPath(Integer.toString(beginTimestamp))
				.appendPath(Integer.toString(endTimestamp))
				.appendPath(Integer.toString(rollupType));
	}

	/**
	 * starsDateUri builds stars/date/year/month/day, so year, month and day sit at segments 2, 3
	 * and 4.
	 */
	public static int parseYear(Uri uri) {
		return Integer.parseInt(uri.getPathSegments().get(2));
	}

	public static int parseMonth(Uri uri) {
		return Integer.parseInt(uri.getPathSegments().get(3));
	}

	public static int parseDay(Uri uri) {
		return Integer.parseInt(uri.getPathSegments().get(4));
	}

	public static int parseSegment5AsInt(Uri uri) {
		return Integer.parseInt(uri.getPathSegments().get(5));
	}

	public static int parseWeekYear(Uri uri) {
		return Integer.parseInt(uri.getPathSegments().get(2));
	}

	public static int parseWeekNumber(Uri uri) {
		return Integer.parseInt(uri.getPathSegments().get(3));
	}

	public static long parseSegment4AsLong(Uri uri) {
		return Long.parseLong(uri.getPathSegments().get(4));
	}

	public static int parseSegment2AsInt(Uri uri) {
		return Integer.parseInt(uri.getPathSegments().get(2));
	}

	public static int parseSegment3AsInt(Uri uri) {
		return Integer.parseInt(uri.getPathSegments().get(3));
	}

	public static int parseSegment4AsInt(Uri uri) {
		return Integer.parseInt(uri.getPathSegments().get(4));
	}

	public static Uri starsDateUri(int year, int month, int day) {
		return starsUri.buildUpon()
				.appendPath("date")
				.appendPath(Integer.toString(year))
				.appendPath(Integer.toString(month))
				.appendPath(Integer.toString(day)).build();
	}

	/**
	 * Layout activity_samples/summary/start/end puts the bounds at segments 2 and 3.
	 */
	public static Uri summaryUri(long startTimeMillis, long endTimeMillis) {
		return activitySamplesUri.buildUpon()
				.appendPath("summary")
				.appendPath(Long.toString(startTimeMillis))
				.appendPath(Long.toString(endTimeMillis)).build();
	}

	public static Cursor querySummary(ContentResolver resolver,
			long startTimeMillis, long endTimeMillis) {
		// Projection is fuel, steps, calories and stars with no selection or sort; the time range
		// travels only in the URI path.
		return resolver.query(summaryUri(startTimeMillis, endTimeMillis),
				new String[] { "fuel",
						"steps",
						"calories",
						"stars" }, null, null, null);
	}

	public static long getEarliestSampleTime(ContentResolver resolver) {
		final Bundle extras = resolver
				.call(activitySamplesUri,
						"com.jalsalix.fuel.activity_samples.method.earliest_sample", null, null);
		// 0 when the call returns no bundle or the bundle lacks idealized_timestamp.
		return (extras != null) ? extras.getLong(
				"idealized_timestamp", 0) : 0;
	}
}
