/*
 * Fills in row timestamps and builds SQL fragments that rank rows by closeness to a point. The
 * fragments read the coslat, sinlat, coslng and sinlng columns, which injectLocationValues fills,
 * so a row must be written through it before distance queries can match it.
 */
package fr.drasaria.android.prixing.provider;

import android.content.ContentValues;
import android.location.Location;

import fr.drasaria.android.prixing.util.MathUtils;

public class ContentHelper {

  /**
   * An existing created_at or updated_at is kept. When both are missing, both get the same
   * millisecond value.
   */
  public static void addTimestamps(ContentValues contentValues) {
    final long now = System.currentTimeMillis();
    if (!contentValues.containsKey("created_at"))
      contentValues.put("created_at", now);
    if (!contentValues.containsKey("updated_at"))
      contentValues.put("updated_at", now);
  }

  public static void updateTimestamp(ContentValues contentValues) {
    if (!contentValues.containsKey("updated_at")) {
      contentValues.put("updated_at", System.currentTimeMillis());
    }
  }

  /**
   * Spherical law of cosines: cos(lat)·coslat·cos(lng − row longitude) + sin(lat)·sinlat gives the
   * cosine of the angle between the points, which grows as they get closer. For lat = 0 and lng =
   * 0 it yields (1.0 * coslat * (coslng * 1.0 + sinlng * 0.0 ) + 0.0 * sinlat).
   */
  public static String buildDistanceQuery(double lat, double lng) {
    return "(" + Math.cos(MathUtils.deg2rad(lat)) + " * coslat * (coslng * " + Math.cos(MathUtils.deg2rad(lng)) + " + sinlng * " + Math.sin(MathUtils.deg2rad(lng)) + " ) + " + Math.sin(MathUtils.deg2rad(lat)) + " * sinlat)";
  }

  public static String buildDistanceProjection(double lat, double lng) {
    return buildDistanceQuery(lat, lng) + " AS distance";
  }

  /**
   * Uses ">" because the expression is larger for nearer rows.
   */
  public static String buildDistanceSelection(double lat, double lng, double distanceInKm) {
    return buildDistanceQuery(lat, lng) + " > " + MathUtils.convertKmToPartialDistance(distanceInKm);
  }

  public static String buildDistanceSelection(Location location, double distanceInKm) {
    if (location == null) {
      // With no location, every row passes.
      return "1 = 1";
    }
    return buildDistanceSelection(location.getLatitude(), location.getLongitude(), distanceInKm);
  }

  public static String buildDistanceProjection(Location location) {
    if (location == null) {
      return "-1 AS distance";
    }
    return buildDistanceProjection(location.getLatitude(), location.getLongitude());
  }

  public static void injectLocationValues(ContentValues values, double lat, double lng) {
    values.put("latitude", lat);
    values.put("longitude", lng);
    values.put("coslat", Math.cos(MathUtils.deg2rad(lat)));
    values.put("sinlat", Math.sin(MathUtils.deg2rad(lat)));
    values.put("coslng", Math.cos(MathUtils.deg2rad(lng)));
    values.put("sinlng", Math.sin(MathUtils.deg2rad(lng)));
  }

}
